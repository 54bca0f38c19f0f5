package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The state rules of the two transports: the HTTP retry limit and delay, the socket's connect, refusal, failed writes
 * and the connections it no longer wants.
 */
public class ConnectionRulesTest {

    /** Records what a transport tells its listener, in order. */
    static final class Calls implements ConnectionListener {
        /**
         * Callbacks come from transport threads, hence the synchronized methods and StringBuffer.
         */
        final StringBuffer calls = new StringBuffer();

        public synchronized void onConnecting() { calls.append("connecting "); }
        public synchronized void onDisconnected() { calls.append("disconnected "); }
        public synchronized void onConnected() { calls.append("connected "); }
        public synchronized void onFailure() { calls.append("failure "); }
        /**
         * Wakes the test waiting on this listener's monitor.
         */
        public synchronized void onRetryLimit() { calls.append("retry-limit "); notifyAll(); }
        public void onPacket(int type, Packet packet) { }
        public void onClose() { }
    }

    @Test
    public void httpGivesUpAfterTheFifthFailedRequestInARow() throws Exception {
        Calls listener = new Calls();
        EventDispatcher dispatcher = new EventDispatcher(null, null);
        HttpConnection2 http = new HttpConnection2(listener, dispatcher, dispatcher, null, false);
        // Port 1 is never reached: the test drives handleRetry directly.
        http.setGateway("localhost", 1);
        http.connect();
        assertTrue(http.isOnline());
        assertEquals("connecting connected ", listener.calls.toString());
        // Four failures in a row leave the connection online; the fifth reports disconnected, then
        // retry-limit.
        for (int i = 0; i < 4; i++) {
            HttpConnection2.handleRetry(http);
        }
        assertTrue(http.isOnline());
        HttpConnection2.handleRetry(http);
        assertFalse(http.isOnline());
        assertEquals("connecting connected disconnected retry-limit ", listener.calls.toString());
        http.flush();
    }

    @Test
    public void socketConnectsOnlyWithAGatewayAndReportsARefusedConnectionAsTheRetryLimit() throws Exception {
        Calls listener = new Calls();
        EventDispatcher dispatcher = new EventDispatcher(null, null);
        SocketConnection socket = new SocketConnection(listener, dispatcher, dispatcher);
        try {
            socket.connect();
            throw new AssertionError("connected without a gateway");
        } catch (IllegalStateException expected) {
        }
        int closedPort;
        // The port of a socket already closed, so the connect is refused.
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        socket.setGateway("localhost", closedPort);
        // The monitor is held from connect to wait, so onRetryLimit blocks until wait releases it
        // and its notify can't be missed.
        synchronized (listener) {
            socket.connect();
            long end = System.currentTimeMillis() + 10000;
            while (listener.calls.indexOf("retry-limit") < 0 && System.currentTimeMillis() < end) {
                // The loop runs only while the time left is at least 1 ms, so wait never gets 0,
                // which would wait without end.
                listener.wait(end - System.currentTimeMillis());
            }
        }
        // A refused connect never reports connected or disconnected, only the retry limit.
        assertEquals("connecting retry-limit ", listener.calls.toString());
        assertFalse(socket.isOnline());
    }

    @Test
    public void httpSendsAtOnceWhenTheRetryDelayHasAlreadyPassed() throws Exception {
        EventDispatcher dispatcher = new EventDispatcher(null, null);
        HttpConnection2 http = new HttpConnection2(new Calls(), dispatcher, dispatcher, null, false);
        try (ServerSocket gateway = new ServerSocket(0)) {
            http.setGateway("localhost", gateway.getLocalPort());
            http.connect();
            // One failed request sets the retry delay.
            HttpConnection2.handleRetry(http);
            // as it stands 5 s after a failed request: the retry delay is over before the next message
            Field deadline = HttpConnection2.class.getDeclaredField("timeoutDeadline");
            deadline.setAccessible(true);
            // The deadline 1 ms in the past.
            deadline.setLong(http, System.currentTimeMillis() - 1);
            Packet message = new Packet(8);
            message.writeByte((byte) 4);
            http.sendMessage(message);
            gateway.setSoTimeout(5000);
            // The request must arrive within 5 s or the accept's timeout fails the test.
            try (Socket request = gateway.accept()) {
                // A minimal reply with an empty body, so the client's request completes.
                request.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
            }
        }
        HttpConnection2.resetToIdle(http);
    }

    /** Waits until the peer sees the client close the connection. */
    static void assertClosedByClient(Socket peer) throws Exception {
        peer.setSoTimeout(5000);
        // -1 is end of stream: the client closed its side; with no close within 5 s the read times
        // out.
        assertEquals(-1, peer.getInputStream().read());
        peer.close();
    }

    @Test
    public void socketClosesAConnectionThatOpensAfterItsStateChangedOrThatGoesToAReplacedGateway() throws Exception {
        EventDispatcher dispatcher = new EventDispatcher(null, null);
        try (ServerSocket server = new ServerSocket(0)) {
            server.setSoTimeout(5000);
            SocketConnection exiting = new SocketConnection(new Calls(), dispatcher, dispatcher);
            exiting.setGateway("localhost", server.getLocalPort());
            // Holding workerLock keeps the closing message inside the connect; the connection that
            // then opens must be closed by the client.
            synchronized (exiting.workerLock) {
                exiting.connect();
                // the closing message while the connect is under way
                exiting.sendBytes(new byte[] {10});
            }
            assertClosedByClient(server.accept());

            Calls listener = new Calls();
            SocketConnection moved = new SocketConnection(listener, dispatcher, dispatcher);
            moved.setGateway("localhost", server.getLocalPort());
            moved.connect();
            Socket peer = server.accept();
            awaitWriter(moved);
            // A different gateway drops the live connection: offline at once and disconnected
            // reported.
            moved.setGateway("localhost", server.getLocalPort() + 1);
            assertFalse(moved.isOnline());
            assertClosedByClient(peer);
            assertEquals("connecting connected disconnected ", listener.calls.toString());
        }
    }

    /** Waits until the socket's writer runs: its connect has ended and its reader runs too. */
    static WriterThread awaitWriter(SocketConnection socket) throws InterruptedException {
        WriterThread writer;
        long end = System.currentTimeMillis() + 10000;
        // The writer is null until the connect ends and may not have started yet.
        while (((writer = socket.writer) == null || !writer.isAlive()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // After 10 s this may still return null or a writer that is not running.
        return writer;
    }

    /** Counts the write failures (65) that a transport reports. */
    static final class WriteFailures implements ErrorListener {
        int count;

        /**
         * Only write failures, code 65, are counted.
         */
        public synchronized void reportError(short code, String message, Throwable error) { if (code == 65) count++; }
        public void notifyStatus(short level, short code) { }
        public void notifyMessage(short level, short code, String message) { }
        public void notifyTimed(short level, short code, String message, long value) { }
    }

    @Test
    public void aWriteThatFailsAfterTheClosingMessageIsReportedOnceAndEndsTheWriter() throws Exception {
        Calls listener = new Calls();
        WriteFailures failures = new WriteFailures();
        EventDispatcher dispatcher = new EventDispatcher(null, null);
        SocketConnection socket = new SocketConnection(listener, failures, dispatcher);
        try (ServerSocket server = new ServerSocket(0)) {
            socket.setGateway("localhost", server.getLocalPort());
            socket.connect();
            Socket peer = server.accept();
            WriterThread writer = awaitWriter(socket);
            // on this host, closing the reader before the closing message closes the socket: its write fails
            socket.sendBytes(new byte[] {1});
            // The writer must end on the failed write, within 5 s.
            writer.join(5000);
            assertFalse(writer.isAlive());
            // The failure is reported exactly once.
            assertEquals(1, failures.count);
            socket.reset();
            peer.close();
        }
    }
}
