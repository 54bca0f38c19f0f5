package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads length-prefixed messages from a connection and passes them on as packets.
 */
final class ReaderThread extends Thread {

    /**
     * Creates a reader for the given connection.
     *
     * @param connection the connection this is reading bytes from
     * @param in the {@link DataInputStream} in
     */
    public ReaderThread(final SocketConnection connection, final DataInputStream in) {
        this.connection = connection;
        this.input = in;
    }

    /**
     * All the work done by the connection reading thread is encapsulated here.
     */
    @Override
    public final void run() {
        byte data[] = null;
        short length = 0;
        Packet incoming;
        Thread currentThread = Thread.currentThread();
        try {
            // The loop runs only while this thread is still the connection's reader; replacing the
            // reader ends it after the current message.
            while (this.connection.reader == currentThread) {
                if (!this.connection.isOnline()) {
                    break;
                }

                // Each message is a two-byte big-endian length followed by that many bytes.
                if ((length = this.input.readShort()) > ReaderThread.MAX_INCOMING_MESSAGE_LENGTH) {
                    throw new IOException("Message length (" + length + ") too long, max message size is "
                        + ReaderThread.MAX_INCOMING_MESSAGE_LENGTH);
                }
                data = SocketConnection.allocateBuffer(length);
                // This blocks until the whole message has arrived, or throws at end of stream.
                this.input.readFully(data);
                try {
                    incoming = new Packet(data);
                    // The first byte is the message type, and the packet is handed on positioned
                    // after it.
                    SocketConnection.getListener(this.connection).onPacket(incoming.readByte(), incoming);
                } catch (final Exception e3) {
                    // A failure in one message is reported with its first byte, and reading goes
                    // on.
                    this.connection.errorListener.reportError((short) 42, Integer.toString(data[0]), e3);
                }
            }
        } catch (final Exception e2) {
            // Only the current reader of an online connection restarts it and reports the error; a
            // replaced thread exits quietly.
            if ((this.connection.reader == currentThread) && this.connection.isOnline()) {
                this.connection.restart();
                String s = "";

                if (e2 instanceof InterruptedIOException) {
                    s = "INTERRUPTED";
                }
                this.connection.errorListener
                    .reportError((short) 43, s, e2);
            }
        }

        try {
            // The input is closed however the loop ends.
            this.input.close();
        } catch (final IOException ex) {
            // ignored
        }
    }

    /**
     * This is the maximum size of a server -> client packet. If the server sends us a packet bigger than this we know something is wrong.
     */
    public static final int MAX_INCOMING_MESSAGE_LENGTH = 15000; // ~15K

    /**
     * The connection this is reading bytes from
     */
    private final SocketConnection connection;

    /**
     * {@link java.io.DataInput} to read from
     */
    private final DataInputStream input;
}
