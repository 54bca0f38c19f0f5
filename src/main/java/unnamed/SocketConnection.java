/*
 * Connection over a stream socket to a gateway host and port, driven by a six-state machine held
 * under stateLock. Entering state 1 starts a ConnectThread and reports onConnecting, entering 2
 * reports onConnected, and entering 0, 3 or 5 closes the connection and both streams and wakes
 * threads waiting on the outgoing queue. The connection, streams and thread references are
 * package-private fields, and static helpers give the scheduler, listener and state changes to
 * other classes in the package.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public final class SocketConnection extends BufferedSender {
    StreamConnection connection = null;

    DataInputStream input = null;
    OutputStream output = null;
    private Object stateLock = new Object();
    /**
     * Both are set by setGateway, and connect requires both.
     */
    String gatewayHost = null;
    Integer gatewayPort = null;
    ReaderThread reader = null;
    WriterThread writer = null;
    private int state = 0;
    // one bit per state; ALLOWED_FROM[s] masks the states reachable from state s
    private static final int[] STATE_BITS = new int[]{1, 2, 4, 8, 16, 32};
    /**
     * From 0 the state may go to 1 or 4; from 1 to 0, 2 or 4; from 2 to 0, 3 or 4; from 3 to 1 or
     * 4; from 4 only to 5; 5 allows nothing.
     */
    private static final int[] ALLOWED_FROM = new int[]{2 | 16, 4 | 1 | 16, 8 | 16 | 1, 2 | 16, 32, 0};
    private final ConnectionListener listener;
    private final EventDispatcher scheduler;
    /**
     * Read under workerLock by disconnect.
     */
    protected ConnectThread worker = null;
    protected final Object workerLock = new Object();

    public SocketConnection(ConnectionListener listener, ErrorListener errorListener, EventDispatcher scheduler) {
        super(errorListener);
        this.scheduler = scheduler;
        this.listener = listener;
    }

    public final boolean isConnected() {
        return true;
    }

    public final void connect() {
        if (this.gatewayHost != null && this.gatewayPort != null) {
            this.setState(1);
        } else {
            throw new IllegalStateException("Set gateway addr:port before connecting.");
        }
    }

    /**
     * Closes nothing itself: it asks the current worker to time out after 10 seconds, and does
     * nothing if there is none.
     */
    public final void disconnect() {
        synchronized (this.workerLock) {
            if (this.worker != null) {
                this.worker.scheduleTimeout(10000L);
            }

        }
    }

    /**
     * From state 4 it waits for queue space before moving to 5; 5 can only be reached from 4, so
     * from any other state this is refused.
     */
    public final void reset() {
        if (this.getState() == 4) {
            waitForSpace();
        }

        this.setState(5);
    }

    public final boolean isOnline() {
        return this.getState() == 2;
    }

    public final void flush() {
    }

    /**
     * Changing host or port while in state 2 closes the streams through state 0 and reports
     * onDisconnected; the new address is stored either way.
     */
    public final void setGateway(String host, int port) {
        if (this.isOnline() && (!this.gatewayHost.equals(host) || this.gatewayPort.intValue() != port)) {
            this.setState(0);
            this.listener.onDisconnected();
        }

        this.gatewayHost = host;
        this.gatewayPort = new Integer(port);
    }

    /**
     * In state 2 it moves to 4, closes the input stream and queues the data; from any other state
     * it ends in state 5 without sending.
     */
    public final void sendBytes(byte[] data) {
        boolean wasOnline = this.isOnline();
        this.setState(4);
        if (wasOnline) {
            this.reader = null;
            this.closeReader();
            this.enqueue(new Packet(data));
        } else {
            this.setState(5);
        }

    }

    /**
     * In states 1 and 3 it is ready only once the queue is empty; always in 2; never in 0, 4 or 5.
     */
    protected final boolean isReady() {
        switch (this.getState()) {
            case 1:
            case 3:
                synchronized (this.queue) {
                    if (this.queue.isEmpty()) {
                        return true;
                    }

                    return false;
                }
            case 2:
                return true;
            default:
                return false;
        }
    }

    protected final long getTimeout() {
        return 1000L;
    }

    /**
     * From state 2 it closes the streams through state 3; connect then moves to state 1, which
     * starts a new connect thread.
     */
    final void restart() {
        this.setState(3);
        this.connect();
    }

    final int getState() {
        synchronized (this.stateLock) {
            return this.state;
        }
    }

    final boolean isOpenState() {
        synchronized (this.stateLock) {
            return this.state == 2 || this.state == 4;
        }
    }

    /**
     * Applies a change only when it differs from the current state, is in range and is allowed by
     * ALLOWED_FROM; side effects run while stateLock is held.
     */
    private void setState(int candidate) {
        synchronized (this.stateLock) {
            if (candidate != this.state) {
                if (candidate >= 0 && candidate < STATE_BITS.length) {
                    if ((STATE_BITS[candidate] & ALLOWED_FROM[this.state]) != 0) {
                        this.state = candidate;
                        switch (candidate) {
                            case 0:
                            case 3:
                            case 5:
                                this.closeStreams();
                                break;
                            case 1:
                                this.listener.onConnecting();
                                ConnectThread worker = new ConnectThread(this);
                                worker.start();
                                break;
                            case 2:
                                this.listener.onConnected();
                        }

                    }
                }
            }
        }
    }

    /**
     * input is set to null even when close throws.
     */
    private void closeReader() {
        try {
            if (this.input != null) {
                this.input.close();
            }
        } catch (IOException e) {
            return;
        } finally {
            this.input = null;
        }

    }

    /**
     * Drops the thread references, then closes the connection, input and output, ignoring close
     * errors and nulling each; the final notifyAll wakes every thread waiting on the queue
     * monitor.
     */
    private void closeStreams() {
        this.writer = null;
        this.reader = null;

        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (IOException e) {
        } finally {
            this.connection = null;
        }

        this.closeReader();

        try {
            if (this.output != null) {
                this.output.close();
            }
        } catch (IOException e) {
        } finally {
            this.output = null;
        }

        synchronized (this.queue) {
            this.queue.notifyAll();
        }
    }

    static EventDispatcher getScheduler(SocketConnection socketConnection) {
        return socketConnection.scheduler;
    }

    static void setStateOf(SocketConnection socketConnection, int state) {
        socketConnection.setState(state);
    }

    static ConnectionListener getListener(SocketConnection socketConnection) {
        return socketConnection.listener;
    }
}
