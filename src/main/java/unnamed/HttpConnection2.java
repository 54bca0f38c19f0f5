/*
 * Connection over HTTP to a gateway URL, driven by a four-state machine held under stateLock,
 * where state 1 is what isOnline reports. Entering state 1 starts a primary CommThread and, unless
 * secondaryClosed is set, a secondary one. Static helpers expose private state, the sequence
 * counter, retry handling and queue polling to other classes in the package, taking the connection
 * as an argument. A scheduler event every 30 seconds checks the workers while in state 1. Outgoing
 * data goes into the inherited queue under its monitor, and flush wakes one thread waiting on it.
 */
package unnamed;

import com.brileza.client.ClientMain;

import java.io.IOException;

public final class HttpConnection2 extends BufferedSender implements Task {
    private CommThread secondaryWorker;
    private CommThread primaryWorker;
    /**
     * When true, no secondary worker is started; closeSecondaryWorker sets it.
     */
    private boolean secondaryClosed;
    /**
     * Either 3000 or 500 ms, chosen by setRetryDelay.
     */
    private long retryDelay = 3000L;
    private boolean timeoutPending;
    private boolean closing;
    /**
     * Changed only through the static increment and decrement helpers.
     */
    private int pendingRequests = 0;
    private int state = 0;
    private final Object stateLock = new Object();
    /**
     * Set to 2 on entering state 1 and to 0 by resetRetryCount; handleRetry drops to state 0 once
     * it exceeds 6.
     */
    private int retryCount = 0;
    public boolean ready = false;
    private final ClientMain client;
    private final ConnectionListener listener;
    private final EventDispatcher scheduler;
    private String gatewayUrl = null;
    private final Object sequenceLock = new Object();
    private int sequenceNumber = 0;
    private final Object pollLock = new Object();
    /**
     * Set by handleRetry to five seconds ahead, together with timeoutPending.
     */
    private long timeoutDeadline = 0L;
    private final Object writeLock = new Object();
    /**
     * Set by markReady; onTimeout treats false as a failed connection.
     */
    private boolean connected = false;
    // one bit per state; ALLOWED_FROM[s] masks the states reachable from state s
    private static final int[] STATE_BITS = new int[]{1, 2, 4, 8};
    /**
     * From 0 the state may go to 1 or 2, from 1 to 0 or 2, from 2 only to 3, and 3 allows nothing,
     * so once in 3 it stays there.
     */
    private static final int[] ALLOWED_FROM = new int[]{4 | 2, 4 | 1, 8, 0};

    public HttpConnection2(ConnectionListener listener, ErrorListener errorListener, EventDispatcher scheduler, ClientMain client, boolean secondaryClosed) {
        super(errorListener);
        this.primaryWorker = null;
        this.secondaryWorker = null;
        this.scheduler = scheduler;
        this.listener = listener;
        this.client = client;
        this.secondaryClosed = secondaryClosed;
    }

    public final boolean isConnected() {
        return this.connected;
    }

    /**
     * Requires setGateway first. The first 30-second check is posted before entering state 1, and
     * it is posted even if the table refuses the move from 2 or 3.
     */
    public final void connect() {
        if (this.gatewayUrl == null) {
            throw new IllegalStateException("Set gateway before connecting.");
        } else {
            this.scheduler.postTimedEvent(this, 30000L);
            setState(1);
        }
    }

    public final void disconnect() {
    }

    /**
     * From state 2 it waits for queue space first; from 0 or 1 the move to 3 is refused.
     */
    public final void reset() {
        if (this.getState() == 2) {
            waitForSpace();
        }

        setState(3);
    }

    public final boolean isOnline() {
        return this.getState() == 1;
    }

    public final void flush() {
        synchronized (this.queue) {
            this.ready = true;
            this.queue.notify();
        }
    }

    public final void setGateway(String host, int port) {
        String url;
        if (port == 80) {
            url = "http://" + host + "/";
        } else {
            url = "http://" + host + ":" + port + "/";
        }

        if (this.isOnline() && !this.gatewayUrl.equals(url)) {
            setState(0);
        }

        this.gatewayUrl = url;
    }

    /**
     * In state 1 it moves to 2 and queues the data. Otherwise nothing is queued, and from 0 or 2
     * it ends in state 3.
     */
    public final void sendBytes(byte[] data) {
        boolean wasOnline = this.isOnline();
        setState(2);
        if (wasOnline) {
            this.enqueue(new Packet(data));
        } else {
            setState(3);
        }

    }

    /**
     * While in state 1: if either worker reports isStalled(45000), or markReady has not been
     * called, it drops to state 0 and reports the retry limit. The next check is posted whenever
     * the state was 1 on entry, even if it was just dropped.
     */
    public final void onTimeout() {
        if (this.isOnline()) {
            if (this.primaryWorker != null && this.primaryWorker.isStalled(45000L) || this.secondaryWorker != null && this.secondaryWorker.isStalled(45000L) || !this.connected) {
                this.setState(0);
                this.listener.onRetryLimit();
            }
            this.scheduler.postTimedEvent(this, 30000L);
        }
    }

    protected final boolean isReady() {
        return this.isOnline();
    }

    protected final long getTimeout() {
        return 5000L;
    }

    /**
     * Applies a change only when it differs from the current state, is in range and is allowed by
     * ALLOWED_FROM; listener callbacks and thread starts run while stateLock is held.
     */
    private void setState(int candidate) {
        synchronized (this.stateLock) {
            if (candidate != this.state) {
                if (candidate >= 0 && candidate < STATE_BITS.length) {
                    if ((STATE_BITS[candidate] & ALLOWED_FROM[this.state]) != 0) {
                        this.state = candidate;
                        switch (candidate) {
                            case 1:
                                // Starting at 2, the fifth handleRetry call takes the count past
                                // 6.
                                this.retryCount = 2;
                                this.listener.onConnecting();
                                this.primaryWorker = new CommThread(this);
                                this.primaryWorker.start();
                                if (!this.secondaryClosed) {
                                    this.secondaryWorker = new CommThread(this);
                                    this.secondaryWorker.start();
                                }

                                // onConnected is reported as soon as the threads start, before any
                                // response arrives.
                                this.listener.onConnected();
                                break;
                            case 0:
                                this.clearWorkers();
                                // Falls through to the default break.
                                this.listener.onDisconnected();
                            default:
                                break;
                            case 3:
                                this.clearWorkers();
                        }

                    }
                }
            }
        }
    }

    private int getState() {
        synchronized (this.stateLock) {
            return this.state;
        }
    }

    private boolean isLive() {
        synchronized (this.stateLock) {
            return this.state == 1 || this.state == 2;
        }
    }

    private int nextSequence() {
        synchronized (this.sequenceLock) {
            return ++this.sequenceNumber;
        }
    }

    /**
     * Removes the head of the queue only if it fits in maxLen bytes; a larger head stays queued,
     * and null means nothing fits.
     */
    private byte[] pollPacket(int maxLen) {
        synchronized (this.queue) {
            if (!this.queue.isEmpty() && ((byte[]) this.queue.get(0)).length <= maxLen) {
                return (byte[]) this.queue.removeAt(0);
            } else {
                return null;
            }
        }
    }

    private void clearWorkers() {
        this.primaryWorker = null;
        this.secondaryWorker = null;
    }

    static boolean isLive(HttpConnection2 httpConnection2) {
        return httpConnection2.isLive();
    }

    static boolean isSecondaryClosed(HttpConnection2 httpConnection2) {
        return httpConnection2.secondaryClosed;
    }

    static long getRetryDelay(HttpConnection2 httpConnection2) {
        return httpConnection2.retryDelay;
    }

    static ClientMain getClient(HttpConnection2 httpConnection2) {
        return httpConnection2.client;
    }

    static int getPendingRequests(HttpConnection2 httpConnection2) {
        return httpConnection2.pendingRequests;
    }

    static Object getPollLock(HttpConnection2 httpConnection2) {
        return httpConnection2.pollLock;
    }

    static boolean isTimeoutPending(HttpConnection2 httpConnection2) {
        return httpConnection2.timeoutPending;
    }

    static long getTimeoutDeadline(HttpConnection2 httpConnection2) {
        return httpConnection2.timeoutDeadline;
    }

    static void clearTimeoutPending(HttpConnection2 httpConnection2) {
        httpConnection2.timeoutPending = false;
    }

    static int incrementPendingRequests(HttpConnection2 httpConnection2) {
        return ++httpConnection2.pendingRequests;
    }

    static byte[] readPacket(HttpConnection2 httpConnection2, int maxLen) {
        return httpConnection2.pollPacket(maxLen);
    }

    static boolean isClosing(HttpConnection2 httpConnection2) {
        return httpConnection2.closing;
    }

    static Object getWriteLock(HttpConnection2 httpConnection2) {
        return httpConnection2.writeLock;
    }

    static int nextSequenceNumber(HttpConnection2 httpConnection2) {
        return httpConnection2.nextSequence();
    }

    static String getGatewayUrl(HttpConnection2 httpConnection2) {
        return httpConnection2.gatewayUrl;
    }

    static CommThread getPrimaryWorker(HttpConnection2 httpConnection2) {
        return httpConnection2.primaryWorker;
    }

    static CommThread getSecondaryWorker(HttpConnection2 httpConnection2) {
        return httpConnection2.secondaryWorker;
    }


    /**
     * Dereferences the secondary worker, so it may only be called while one exists; setting
     * secondaryClosed stops later entries into state 1 from starting another.
     */
    static void closeSecondaryWorker(HttpConnection2 httpConnection2) {
        httpConnection2.secondaryWorker.shutdown();
        httpConnection2.secondaryWorker = null;
        httpConnection2.secondaryClosed = true;
    }

    static int getRetryCount(HttpConnection2 httpConnection2) {
        return httpConnection2.retryCount;
    }

    /**
     * Counts a failure. Past 6 it drops to state 0 and reports the limit; otherwise it sets a
     * timeout five seconds ahead through timeoutDeadline and timeoutPending. After
     * resetRetryCount, the seventh call reaches the limit.
     */
    static void handleRetry(HttpConnection2 httpConnection2) {
        httpConnection2.retryCount++;
        if (httpConnection2.retryCount > 6) {
            httpConnection2.setState(0);
            httpConnection2.listener.onRetryLimit();
        } else {
            httpConnection2.timeoutDeadline = System.currentTimeMillis() + 5000L;
            httpConnection2.timeoutPending = true;
        }
    }

    static ConnectionListener getListener(HttpConnection2 httpConnection2) {
        return httpConnection2.listener;
    }

    static int decrementPendingRequests(HttpConnection2 httpConnection2) {
        return --httpConnection2.pendingRequests;
    }

    static void setRetryDelay(HttpConnection2 httpConnection2, boolean useFast) {
        if (useFast) {
            httpConnection2.retryDelay = 500L;
        } else {
            httpConnection2.retryDelay = 3000L;
        }

    }


    static void markReady(HttpConnection2 httpConnection2) {
        httpConnection2.connected = true;
    }

    static void resetRetryCount(HttpConnection2 httpConnection2) {
        httpConnection2.retryCount = 0;
    }

    /**
     * Sends a type-30 message carrying the sequence number through sendMessage; an IOException is
     * reported with code 84 instead of being thrown.
     */
    static void reportReceiveError(HttpConnection2 httpConnection2, int sequence) {
        Packet packet = httpConnection2.client.newPacket((byte) 30);
        packet.writeInt(sequence);

        try {
            httpConnection2.sendMessage(packet);
        } catch (IOException e) {
            httpConnection2.errorListener.reportError((short) 84, "reportHttpReceiveError()", e);
        }

    }

    /**
     * The table refuses this from states 2 and 3.
     */
    static void resetToIdle(HttpConnection2 httpConnection2) {
        httpConnection2.setState(0);
    }

    static void markClosing(HttpConnection2 httpConnection2) {
        httpConnection2.closing = true;
    }
}
