/*
 * Opens a socket stream connection to the owner's gateway host and port on a background thread,
 * with a timed event as a guard. run claims the owner's worker slot under workerLock, posts a
 * 30-second timed event, then blocks in openConnection. Afterwards it rechecks under the same lock
 * that the owner is still in state 1 and still names this thread as worker. On success it stores
 * the connection and its streams, creates reader and writer threads, sets state 2 and starts them;
 * otherwise it sets state 0. onTimeout abandons the attempt only while this thread still holds the
 * slot.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

final class ConnectThread extends Thread implements Task {
    /**
     * Shared SocketConnection whose lock, worker slot, state and streams this thread reads and
     * writes.
     */
    private final SocketConnection owner;

    ConnectThread(SocketConnection owner) {
        this.owner = owner;
    }

    /**
     * Posts this object as a timed event on the owner's scheduler after delay milliseconds; run
     * does not call it and posts its own fixed 30000 ms event instead.
     */
    public final void scheduleTimeout(long delay) {
        SocketConnection.getScheduler(this.owner).postTimedEvent(this, delay);
    }

    public final void run() {
        synchronized(this.owner.workerLock) {
            // Only one connect worker runs at a time: if the slot is already taken, this thread
            // exits without opening anything.
            if (this.owner.worker != null) {
                return;
            }

            this.owner.worker = this;
        }

        // Schedule a 30-second timeout to guard against a hung connect.
        SocketConnection.getScheduler(this.owner).postTimedEvent(this, 30000L);

        // Open the stream connection; this may block
        StreamConnection connection = this.openConnection();

        // Check that nothing has changed since we started
        synchronized(this.owner.workerLock) {
            // If the state changed during the blocking open, or a timeout or another thread
            // cleared or replaced the worker slot, the new connection is closed rather than kept.
            if (this.owner.getState() != 1 || this.owner.worker != this) {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (IOException closeError) {
                    }
                }
                return;
            }

            if (connection != null) {
                this.owner.connection = connection;
                // Clearing both streams first means the catch block only closes an input stream
                // opened in this attempt.
                this.owner.input = null;
                this.owner.output = null;

                try {
                    this.owner.input = this.owner.connection.openDataInputStream();
                    this.owner.output = this.owner.connection.openOutputStream();

                    this.owner.reader = new ReaderThread(this.owner, this.owner.input);
                    this.owner.writer = new WriterThread(this.owner, this.owner.output);

                    SocketConnection.setStateOf(this.owner, 2);
                    this.owner.reader.start();
                    this.owner.writer.start();
                } catch (IOException e) {
                    // Reached when opening either stream throws; an input stream that was already
                    // opened is closed.
                    if (this.owner.input != null) {
                        try {
                            this.owner.input.close();
                            this.owner.input = null;
                        } catch (IOException closeError) {
                        }
                    }

                    // Code 41 marks a failure after the socket opened; the state falls back to 0
                    // and the listener gets onRetryLimit.
                    this.owner.errorListener.reportError((short)41, null, e);
                    SocketConnection.setStateOf(this.owner, 0);
                    SocketConnection.getListener(this.owner).onRetryLimit();
                }
            } else {
                // A null connection means openConnection failed and has already made its own
                // listener calls.
                SocketConnection.setStateOf(this.owner, 0);
            }

            // Freeing the slot lets a later connect attempt pass the check at the top of run.
            this.owner.worker = null;
        }
    }

    public final void onTimeout() {
        synchronized(this.owner.workerLock) {
            // If run already finished or another worker replaced this one, the timed event does
            // nothing.
            if (this.owner.worker == this) {
                SocketConnection.setStateOf(this.owner, 0);
                SocketConnection.getListener(this.owner).onRetryLimit();
                this.owner.worker = null;
            }

        }
    }

    private StreamConnection openConnection() {
        StreamConnection connection = null;

        try {
            try {
                connection = (StreamConnection)Connector.open((new StringBuffer()).append("socket://").append(this.owner.gatewayHost).append(":").append(this.owner.gatewayPort).toString(), Connector.READ_WRITE, true);
            } catch (InterruptedIOException e) {
                this.owner.errorListener.reportError((short)40, "InterruptedIOException", e);
                // Interrupted and I/O failures are reported with code 40 here, then rethrown so
                // the outer catch reports them again and may call onRetryLimit.
                throw e;
            } catch (IOException e) {
                this.owner.errorListener.reportError((short)40, null, e);
                throw e;
            } catch (SecurityException e) {
                // A SecurityException is not rethrown: it calls onFailure rather than
                // onRetryLimit, and only while the state is still 1.
                this.owner.errorListener.reportError((short)40, "SecurityException", e);
                if (this.owner.getState() == 1) {
                    SocketConnection.getListener(this.owner).onFailure();
                }
            }
        } catch (Exception e) {
            this.owner.errorListener.reportError((short)40, "Exception:", e);
            // Reads the worker slot without holding workerLock.
            if (this.owner.worker == this && this.owner.getState() == 1) {
                SocketConnection.getListener(this.owner).onRetryLimit();
            }
        }

        // Null after any failure; run treats null as a failed attempt.
        return connection;
    }
}
