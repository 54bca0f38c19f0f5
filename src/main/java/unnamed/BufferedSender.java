package unnamed;

import java.io.IOException;

/** Base class for transports that queue length-prefixed messages for a background writer. */
public abstract class BufferedSender implements Transport {
    /**
     * Holds length-prefixed byte arrays; the writer thread waits on this same monitor, so every
     * access must synchronize on it.
     */
    protected final ByteQueue queue = new ByteQueue();
    protected final ErrorListener errorListener;
    protected final Object lock = new Object();

    protected BufferedSender(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    // Flips the packet, then enqueues its bytes for background send.
    public final void sendMessage(Packet packet) throws IOException {
        if (isReady()) {
            packet.flip();
            enqueue(packet);
        }
    }

    // Returns true if the sender is ready to accept messages (concrete sender implements).
    protected abstract boolean isReady();

    // Returns the maximum time in ms to wait for the queue to be drained (concrete sender implements).
    protected abstract long getTimeout();

    // Allocates a byte array, retrying once after a GC on OutOfMemoryError.
    protected static byte[] allocateBuffer(int size) {
        byte[] buffer = null;
        try {
            buffer = new byte[size];
        } catch (OutOfMemoryError e) {
            System.gc();
            // An interrupted sleep is ignored; if the second allocation also fails, the
            // OutOfMemoryError reaches the caller.
            try { Thread.sleep(20); } catch (InterruptedException ex) {}
            buffer = new byte[size];
        }
        return buffer;
    }

    // Copies the packet into the output queue with a 2-byte length prefix; dropped when 100 entries are queued.
    protected final void enqueue(Packet packet) {
        byte[] msg = new byte[packet.remaining() + 2];
        // The prefix is big-endian, high byte first: a 300-byte payload gives 0x01, 0x2C.
        short length = (short) packet.remaining();
        msg[0] = (byte) (length >> 8);
        msg[1] = (byte) length;
        packet.readBytesInto(msg, 2, packet.remaining());
        synchronized (this.queue) {
            // At 100 queued messages the new one is discarded without any error report.
            if (this.queue.size() >= 100) return;
            this.queue.add(msg);
            this.queue.notify();
        }
    }

    // Waits on the lock while messages are queued, until the writer has drained the queue or the timeout passes.
    protected final void waitForSpace() {
        synchronized(this.lock) {
            long end = System.currentTimeMillis() + getTimeout();
            boolean empty;
            synchronized(this.queue) { empty = this.queue.isEmpty(); }
            while(!empty && System.currentTimeMillis() < end) {
                try {
                    // At least 1 ms, because wait(0) would block until notified with no time
                    // limit.
                    this.lock.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {}
                synchronized(this.queue) { empty = this.queue.isEmpty(); }
            }
        }
    }
}
