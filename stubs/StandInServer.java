package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the Brileza application server, which cannot be had. It is not the real server: it
 * speaks the client's protocol on this machine's loopback so that the client can log in and show
 * screens. It prints every message it receives, one line each.
 *
 * Client to server: frames of a 2-byte length and a packet (type byte, session id long, message id
 * int, payload; the hello, type 1, has its own layout). Server to client: frames of a 2-byte length,
 * the component id byte, a message id int and the payload.
 *
 * Run: java stubs/StandInServer.java [socketPort [httpPort]]   (defaults: the JAD's 7070 and 7071)
 */
public final class StandInServer {

    /** Lines printed so far, for a caller that runs the stand-in in its own process. */
    public final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    private final ServerSocket socketServer;
    private final Map<Long, Long> clientIds = new HashMap<Long, Long>();
    private long nextClientId = 5000;
    private long nextSessionId = 100;
    private int messageId = 1;

    public StandInServer(int socketPort) throws IOException {
        socketServer = new ServerSocket(socketPort, 10, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
        StandInServer server = new StandInServer(socketPort);
        server.start();
        server.print("stand-in listening on socket port " + server.getSocketPort());
    }

    public int getSocketPort() {
        return socketServer.getLocalPort();
    }

    public void start() {
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = socketServer.accept();
                        Thread worker = new Thread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        });
                        worker.setDaemon(true);
                        worker.start();
                    }
                } catch (IOException closed) {
                }
            }
        });
        acceptor.start();
    }

    public void stop() throws IOException {
        socketServer.close();
    }

    /** Waits for a printed line that starts with the prefix; null when none came in time. */
    public String await(String prefix, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        String line;
        while ((line = lines.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    synchronized void print(String line) {
        System.out.println(line);
        lines.add(line);
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Session session = new Session();
            while (true) {
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                handle(session, packet, reply);
                synchronized (out) {
                    reply.writeTo(out);
                    out.flush();
                }
            }
        } catch (IOException closed) {
            print("connection closed");
        }
    }

    /** What one client connection has told the stand-in. */
    static final class Session {
        int width;
        int height;
        long sessionId;
    }

    /** Reads one client packet and writes the frames of the answer. */
    void handle(Session session, byte[] packet, ByteArrayOutputStream reply) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(packet));
        int type = in.readUnsignedByte();
        if (type == 1) {
            hello(session, in, reply);
            return;
        }
        long sessionId = in.readLong();
        int id = in.readInt();
        switch (type) {
        case 31:
            print("ping reply");
            break;
        case 4:
            print("log level=" + in.readShort() + " category=" + in.readShort() + " message=" + readString(in));
            break;
        default:
            print("message type=" + type + " session=" + sessionId + " id=" + id + " bytes=" + in.available());
        }
    }

    private void hello(Session session, DataInputStream in, ByteArrayOutputStream reply) throws IOException {
        int version = in.readInt();
        long clientId = in.readLong();
        long installId = in.readLong();
        int channelId = in.readInt();
        short groupId = in.readShort();
        long sessionId = in.readLong();
        in.readInt();
        session.width = in.readShort();
        session.height = in.readShort();
        long free = in.readLong();
        long peak = in.readLong();
        String text = readString(in);
        boolean offline = in.readBoolean();
        int platform = in.readByte();
        StringBuilder fonts = new StringBuilder();
        for (int i = in.readUnsignedByte(); i > 0; i--) {
            fonts.append(fonts.length() == 0 ? "" : ",").append(in.readByte());
            in.readInt();
            in.skipBytes(in.readUnsignedByte());
        }
        print("hello version=" + version + " clientId=" + clientId + " installId=" + installId
                + " channel=" + channelId + " group=" + groupId + " session=" + sessionId
                + " screen=" + session.width + "x" + session.height + " memory=" + free + "/" + peak
                + " text=" + text + " offline=" + offline + " platform=" + platform + " fonts=" + fonts);

        Long assigned;
        synchronized (clientIds) {
            assigned = clientIds.get(installId);
            if (assigned == null) {
                assigned = nextClientId++;
                clientIds.put(installId, assigned);
            }
            session.sessionId = sessionId != 0 ? sessionId : nextSessionId++;
        }
        Out out = new Out();
        out.l(session.sessionId);
        frame(reply, 35, out);
        out = new Out();
        out.b(4 | 2).l(assigned).s(0);
        frame(reply, 24, out);
        print("login clientId=" + assigned + " session=" + session.sessionId);

        out = new Out();
        out.s(4);
        out.s(3).i(0xFF203060);
        out.s(4).i(0xFF000010);
        out.s(5).i(0xFFFFE080);
        out.s(6).i(0xFF406090);
        frame(reply, 16, out);

        frame(reply, 11, screen(1000, welcome(session)));
        frame(reply, 31, new Out());
    }

    /** The first screen: a text computed from what the hello reported. */
    private Out welcome(Session session) throws IOException {
        Out menu = new Out();
        int w = session.width;
        int h = session.height;
        menu.container(0, 0, w, h, 3, 4, 0, 4, 1);
        menu.richText(0, 20, w, 60, 5, 1, 2, "Welcome\nYour screen is " + w + " x " + h);
        return menu.b(0).s(0).s(0).s(0);
    }

    /** A full screen message (11) with the given id, shown now, not cached. */
    static Out screen(int id, Out menu) throws IOException {
        Out out = new Out();
        out.i(id).b(0).b(0).b(1).i(0);
        menu.out.writeTo(out.out);
        return out;
    }

    private void frame(ByteArrayOutputStream reply, int component, Out payload) throws IOException {
        DataOutputStream out = new DataOutputStream(reply);
        out.writeShort(payload.out.size() + 5);
        out.writeByte(component);
        synchronized (this) {
            out.writeInt(messageId++);
        }
        payload.out.writeTo(out);
    }

    static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    /**
     * A small writer that follows the client's readers: Component, Container, RichText, EditField
     * and NativeMenu.
     */
    public static final class Out {
        public final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final DataOutputStream data = new DataOutputStream(out);

        public Out b(int v) throws IOException { data.writeByte(v); return this; }
        public Out s(int v) throws IOException { data.writeShort(v); return this; }
        public Out i(int v) throws IOException { data.writeInt(v); return this; }
        public Out l(long v) throws IOException { data.writeLong(v); return this; }
        public Out str(String v) throws IOException {
            byte[] bytes = v.getBytes("UTF-8");
            data.writeShort(bytes.length);
            data.write(bytes);
            return this;
        }

        /**
         * Component: bounds, flags, then the gradient palette indices (flag 0x4 when not focused,
         * 0x8 when focused; 0 for none) and the effect id. A focusable component has flag 0x1.
         */
        public Out component(int x, int y, int w, int h, int flags, int from, int to, int effectId) throws IOException {
            int f = flags | (to != 0 ? 0x4 | 0x8 : 0);
            s(x).s(y).s(w).s(h).s(f);
            if ((f & 0x4) != 0) b(from).b(to);
            if ((f & 0x8) != 0) b(to).b(from);
            return s(effectId);
        }

        /** Container: component, scroll step, flags (0x4 root), then the child count. */
        public Out container(int x, int y, int w, int h, int from, int to, int scrollStep, int flags, int children)
                throws IOException {
            return component(x, y, w, h, 0, from, to, 0).s(scrollStep).b(flags).s(children);
        }

        /** RichText child: plain text in one colour, not focusable. */
        public Out richText(int x, int y, int w, int h, int color, int font, int align, String text)
                throws IOException {
            return text(1, x, y, w, h, 0, 0, 0, 0, color, font, align, 0, text);
        }

        /** RichText (type 1) or the RichText part of an EditField (type 3): one text, no alternates. */
        public Out text(int type, int x, int y, int w, int h, int flags, int from, int to, int effectId, int color,
                int font, int align, int style, String text) throws IOException {
            b(type).component(x, y, w, h, flags, from, to, effectId);
            return i(color).i(font).b(align).s(style).b(0).str(text);
        }

        /**
         * EditField tail after its RichText part: content type, field flags (2 checkbox, 8 editable,
         * 32 secret, 64 range, 128 zero padding), then for other than checkboxes the delete key, the
         * label shown while focused and the maximum length.
         */
        public Out field(int contentType, int flags, int deleteKey, String title, int maxChars) throws IOException {
            b(contentType).b(flags);
            return (flags & 2) != 0 ? this : b(deleteKey).str(title).i(maxChars);
        }
    }
}
