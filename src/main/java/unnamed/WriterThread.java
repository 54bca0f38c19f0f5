package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

final class WriterThread extends Thread {
    private final OutputStream out;
    private Thread thread;
    private final SocketConnection owner;

    public WriterThread(SocketConnection parent, OutputStream stream) {
        super();
        this.owner = parent;
        this.out = stream;
    }

    public final void run() {
        this.thread = Thread.currentThread();
        // The thread ends once the owner closes or installs a different writer thread.
        while(this.owner.writer == this.thread && this.owner.isOpenState()) {
            // wait for queued messages
            synchronized (this.owner.queue) {
                // A single wait is enough: the check below and the outer loop handle spurious
                // wakeups.
                if (this.owner.queue.isEmpty())
                    try {
                        this.owner.queue.wait();
                    } catch (InterruptedException e) {}
            }
            if (this.owner.writer == this.thread && this.owner.isOpenState() && !this.owner.queue.isEmpty()) {
                // send all queued messages
                while (true) {
                    byte[] msg;
                    synchronized (this.owner.queue) {
                        if (this.owner.queue.isEmpty()) break;
                        // Taken under the monitor but written outside it, so senders can enqueue
                        // during a blocking write.
                        msg = (byte[]) this.owner.queue.removeAt(0);
                    }
                    try {
                        this.out.write(msg);
                        this.out.flush();
                    } catch (IOException e) {
                        synchronized (this.owner.queue) {
                            // The failed message goes back to the front so the next writer resends
                            // it first, in order.
                            this.owner.queue.insertAt(0, msg);
                        }
                        // Only the current writer restarts the connection and reports; a replaced
                        // thread exits quietly.
                        if (this.owner.writer == this.thread && this.owner.isOpenState()) {
                            this.owner.restart();
                            String errMsg = e instanceof InterruptedIOException ? "INTERRUPTED" : "";
                            this.owner.errorListener.reportError((short) 65, errMsg, e);
                        }
                        return;
                    }
                }
                // waiting senders are only woken once the queue was drained without error
                synchronized (this.owner.lock) {
                    this.owner.lock.notifyAll();
                }
            }
        }
    }
}
