package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the Brileza application server, which cannot be had. It is not the real server: it
 * speaks the client's protocol on this machine's loopback, serves a small application of its own
 * (a home screen, a form, a dialog and a list of server actions) and prints every message it
 * receives, one line each.
 *
 * Client to server: frames of a 2-byte length and a packet (type byte, session id long, message id
 * int, payload; the hello, type 1, has its own layout). Server to client: frames of a 2-byte length,
 * the component id byte, a message id int and the payload. The same frames travel over the socket
 * port and, as the bodies of POST requests and their answers, over the HTTP port.
 *
 * Run: java stubs/StandInServer.java [socketPort [httpPort]]   (defaults: the JAD's 7070 and 7071;
 * a port of -1 is left closed)
 */
public final class StandInServer {

    static final int HOME = 1000, FORM = 1001, DIALOG = 1002, ACTIONS = 1003, ANSWER = 1004, CONFIRM = 1005;
    static final int WAIT = 101;
    static final int CONNECTING = 65544, OFFLINE = 65545, EXIT_STATUS = 65547;
    static final int PHOTO = 2000, ICON = 2001, PART = 14000;
    static final String[] ACTION_NAMES = {"Drop from the cache", "Clear the cache", "Add a screen part",
        "Partial flush on/off", "Upgrade prompt", "Open a web page", "Call a number", "Reconnect",
        "Send the key code", "Ping", "Report an error", "Drop the connection"};
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Lines printed so far, for a caller that runs the stand-in in its own process. */
    public final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    private final ServerSocket socketServer;
    private final HttpServer httpServer;
    private final Map<Long, Long> clientIds = new HashMap<Long, Long>();
    private final Map<Long, Session> httpSessions = new HashMap<Long, Session>();
    private final Map<Integer, byte[]> images = new HashMap<Integer, byte[]>();
    private long nextClientId = 5000;
    private long nextSessionId = 100;
    private int messageId = 1;

    public StandInServer(int socketPort, int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        socketServer = socketPort < 0 ? null : new ServerSocket(socketPort, 10, loopback);
        httpServer = httpPort < 0 ? null : HttpServer.create(new InetSocketAddress(loopback, httpPort), 10);
        images.put(PHOTO, image(photo(), null));
        images.put(ICON, icon());
    }

    public static void main(String[] args) throws IOException {
        int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 7071;
        StandInServer server = new StandInServer(socketPort, httpPort);
        server.start();
        server.print("stand-in listening on socket port " + server.getSocketPort() + ", http port "
                + server.getHttpPort());
    }

    public int getSocketPort() {
        return socketServer == null ? -1 : socketServer.getLocalPort();
    }

    public int getHttpPort() {
        return httpServer == null ? -1 : httpServer.getAddress().getPort();
    }

    public void start() {
        if (httpServer != null) {
            httpServer.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            httpServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            httpServer.start();
        }
        if (socketServer == null) {
            return;
        }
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
        if (socketServer != null) {
            socketServer.close();
        }
        if (httpServer != null) {
            httpServer.stop(0);
        }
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

    /** The bytes of the image with the given id as the stand-in sends it: PNG, alpha runs, trailer. */
    public byte[] imageData(int id) {
        return images.get(id);
    }

    synchronized void print(String line) {
        System.out.println(line);
        lines.add(line);
    }

    /** What one client session has told the stand-in, and, over HTTP, the frames it has yet to fetch. */
    static final class Session {
        int width;
        int height;
        long sessionId;
        boolean loggedIn;
        boolean partial;
        OutputStream socket;
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Session session = new Session();
            session.socket = socket.getOutputStream();
            while (true) {
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                handle(session, packet);
            }
        } catch (IOException closed) {
            print("connection closed");
        }
    }

    /** One HTTP request: its body holds client frames, the answer the frames queued for that session. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        Session session = null;
        try {
            while (true) {
                int length;
                try {
                    length = in.readUnsignedShort();
                } catch (java.io.EOFException end) {
                    break;
                }
                byte[] packet = new byte[length];
                in.readFully(packet);
                long sessionId = new DataInputStream(new ByteArrayInputStream(packet, packet[0] == 1 ? 27 : 1, 8)).readLong();
                synchronized (httpSessions) {
                    session = httpSessions.get(sessionId);
                }
                if (session == null && packet[0] != 1 && sessionId != 0) {
                    // a session this stand-in does not know (it was restarted): the client logs in again
                    print("http " + path + " unknown session " + sessionId);
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                if (session == null) {
                    session = new Session();
                }
                handle(session, packet);
                synchronized (httpSessions) {
                    httpSessions.put(session.sessionId, session);
                }
            }
            byte[] answer = new byte[0];
            if (session != null) {
                synchronized (session) {
                    // two polling workers: a poll is held until there is something to answer; one worker
                    // (paths under p/) polls at its own pace
                    long end = System.currentTimeMillis() + (path.startsWith("/p/") ? 0 : 10000);
                    while (session.pending.size() == 0 && System.currentTimeMillis() < end) {
                        session.wait(end - System.currentTimeMillis());
                    }
                    answer = session.pending.toByteArray();
                    session.pending.reset();
                }
            }
            print("http " + path + " answered " + answer.length + " bytes");
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
        } catch (InterruptedException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** Sends one frame to the session: over its socket, or queued for its next HTTP answer. */
    void send(Session session, int component, Out payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(frame);
        out.writeShort(payload.out.size() + 5);
        out.writeByte(component);
        synchronized (this) {
            out.writeInt(messageId++);
        }
        payload.out.writeTo(out);
        if (session.socket != null) {
            synchronized (session.socket) {
                frame.writeTo(session.socket);
                session.socket.flush();
            }
        } else {
            synchronized (session) {
                frame.writeTo(session.pending);
                session.notifyAll();
            }
        }
    }

    /** Reads one client packet and answers it. */
    void handle(Session session, byte[] packet) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
        int type = in.readUnsignedByte();
        if (type == 1) {
            hello(session, in);
            return;
        }
        in.readLong();
        in.readInt();
        int n;
        StringBuilder text = new StringBuilder();
        switch (type) {
        case 2:
            int screen = in.readInt();
            int command = in.readInt();
            int argument = in.readInt();
            int focus = in.readShort();
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                text.append(i == 0 ? "" : ",").append(in.readByte()).append(':').append(readString(in));
            }
            print("submit screen=" + screen + " command=" + command + " argument=" + argument + " focus=" + focus
                    + " values=" + text);
            send(session, 11, screen(ANSWER, 0, true, "", answer(session, text.toString())));
            break;
        case 3:
            int id = in.readInt();
            byte[] uid = new byte[in.readUnsignedByte()];
            in.readFully(uid);
            print("screen request id=" + id + " uid=" + new String(uid, "UTF-8"));
            if (id == ACTIONS && new String(uid, "UTF-8").equals("actions-1")) {
                send(session, 22, new Out().i(id).b(uid.length).bytes(uid));
            } else {
                sendScreen(session, id, false);
            }
            break;
        case 4:
            print("log level=" + in.readShort() + " category=" + in.readShort() + " message=" + readString(in));
            break;
        case 5:
            for (n = in.readShort(); n > 0; n--) {
                text.append(' ').append(readString(in)).append('=').append(in.readBoolean());
            }
            print("classes" + text);
            break;
        case 6:
            for (n = in.readShort(); n > 0; n--) {
                text.append(' ').append(readString(in)).append('=').append(in.readBoolean() ? readString(in) : "(none)");
            }
            print("properties" + text);
            break;
        case 7:
            print("shown screen=" + in.readInt());
            break;
        case 8:
            for (n = in.readShort(); n > 0; n--) {
                text.append(' ').append(in.readInt());
            }
            print("dropped screens" + text);
            break;
        case 9:
            image(session, in.readInt(), in.readInt());
            break;
        case 10:
            print("logout");
            break;
        case 26:
            int mask = in.readShort();
            if ((mask & 2) != 0) {
                text.append(" utf8=").append(in.readBoolean()).append(" encoding=").append(readString(in));
            }
            if ((mask & 4) != 0) {
                text.append(" png=").append(in.readBoolean());
            }
            if ((mask & 8) != 0) {
                text.append(" cpu=").append(in.readLong()).append(" drawing=").append(in.readLong());
            }
            print("capabilities mask=" + mask + text);
            break;
        case 31:
            print("ping reply");
            break;
        case 32:
            break;
        case 33:
            remoteAction(session, in.readInt());
            break;
        default:
            print("message type=" + type + " bytes=" + in.available());
        }
    }

    private void hello(Session session, DataInputStream in) throws IOException {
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
                assigned = clientId != -1 ? clientId : nextClientId++;
                clientIds.put(installId, assigned);
            }
            if (session.sessionId == 0) {
                session.sessionId = sessionId != 0 ? sessionId : nextSessionId++;
            }
        }
        send(session, 35, new Out().l(session.sessionId));
        send(session, 24, new Out().b(4 | 2).l(assigned).s(1500));
        print("login clientId=" + assigned + " session=" + session.sessionId);
        if (session.loggedIn) {
            return;
        }
        session.loggedIn = true;
        if (session.socket == null) {
            // over HTTP: one polling worker from now on
            send(session, 28, new Out().b(8));
        }
        send(session, 16, new Out().s(8).s(3).i(0xFF203060).s(4).i(0xFF000010).s(5).i(0xFFFFE080)
                .s(6).i(0xFF406090).s(7).i(0xFFE04040).s(8).i(0xFF40C040).s(9).i(0xFF505860).s(10).i(0xFF30D0F0));
        send(session, 18, frame());
        send(session, 15, new Out().b(2).bytes(font(2, new Font("DejaVu Sans", Font.BOLD, 16), "v2")));
        sendScreen(session, WAIT, false);
        sendScreen(session, CONNECTING, false);
        sendScreen(session, OFFLINE, false);
        sendScreen(session, EXIT_STATUS, false);
        sendScreen(session, HOME, true);
        // questions asked once after login; the replies are printed
        send(session, 12, new Out().s(3).str("javax.microedition.lcdui.game.GameCanvas")
                .str("javax.microedition.media.Manager").str("com.example.Missing"));
        send(session, 13, new Out().s(3).str("serverAddress").str("microedition.platform").str("no.such.property"));
        send(session, 17, new Out().b(3));
        byte[] png = png(photo().getSubimage(0, 0, 4, 4));
        send(session, 25, new Out().s(2 | 4 | 8).s(png.length).bytes(png).i(10000).i(3));
        send(session, 29, new Out().b(1));
        send(session, 31, new Out());
    }

    /** Sends a whole screen (11): shown when visible, or kept by the client when cacheable. */
    void sendScreen(Session session, int id, boolean visible) throws IOException {
        int w = session.width;
        int h = session.height;
        Out menu;
        int cache = 0;
        String uid = "";
        switch (id) {
        case HOME:
            menu = home(w, h);
            break;
        case FORM:
            menu = form(w, h);
            cache = 8;
            break;
        case CONFIRM:
            // a dialog over the form (flags 1 | 2: it closes on a submit): '5' sends the Send command of the
            // form's focused field from the dialog, with argument 1 and the dialog's own values (none); '9' closes it
            menu = new Out().container(16, h / 3, w - 32, 60, 9, 9, 0, 4, 1)
                    .richText(0, 10, w - 32, 40, 2, 1, 2, "Send the form?\n5 yes, 9 no")
                    .b(1 | 2).s(2).s('5').s(1).s('9').s(2).s(2).s(1).b(18).i(1).s(2).b(4).s(0);
            break;
        case DIALOG:
            menu = new Out().container(16, h / 3, w - 32, 90, 9, 9, 0, 4, 1)
                    .richText(0, 10, w - 32, 70, 2, 1, 2, "A dialog\nover the home screen.\nAny key closes it.")
                    .b(1).s(1).s(0).s(1).s(1).s(1).b(4).s(0);
            break;
        case ACTIONS:
            menu = actions(w, h);
            cache = 8 | 2;
            uid = "actions-1";
            break;
        case WAIT:
        case EXIT_STATUS:
            String message = id == WAIT ? "Please wait..." : "Goodbye from\nthe stand-in.";
            menu = new Out().container(0, 0, w, h, 4, 3, 0, 4, 1).richText(0, h / 2 - 20, w, 40, 2, 1, 2, message)
                    .b(0).s(0).s(0).s(0);
            cache = 8 | 4;
            break;
        case CONNECTING:
        case OFFLINE:
            // dialogs, so that the client closes them when they no longer apply
            message = id == CONNECTING ? "Connecting to the\nstand-in server..." : "Reconnecting to the\nstand-in server...";
            menu = new Out().container(8, h / 2 - 30, w - 16, 60, 9, 9, 0, 4, 1)
                    .richText(0, 10, w - 16, 40, 2, 1, 2, message).b(1).s(0).s(0).s(0);
            cache = 8 | 4;
            break;
        default:
            print("no screen " + id);
            return;
        }
        send(session, 11, screen(id, cache, visible, uid, menu));
    }

    /** A full screen message (11): id, type 0, uid, visible flag, cache flags, then the NativeMenu. */
    static Out screen(int id, int cache, boolean visible, String uid, Out menu) throws IOException {
        byte[] bytes = uid.getBytes("UTF-8");
        return new Out().i(id).b(0).b(bytes.length).bytes(bytes).b(visible ? 1 : 0).i(cache)
                .bytes(menu.out.toByteArray());
    }

    /** Home: a title in font 2, a framed text, an image, escape-coded colours and an icon with alpha. */
    private Out home(int w, int h) throws IOException {
        Out menu = new Out().container(0, 0, w, h, 3, 4, 0, 4, 6);
        menu.text(1, 0, 2, w, 22, 0, 0, 0, 0, 5, 2, 2, 0, "Brileza", 0);
        menu.b(1).component(6, 26, w - 12, 34, 0x2, 0, 0, 0, 0, 1).i(2).i(1).b(2).s(0).b(0)
                .str("Screen " + w + " x " + h);
        menu.b(1).component(0, 64, w, 70, 0x10, 0, 0, 0, 0, PHOTO).i(2).i(1).b(2).s(0).b(0).str("");
        menu.richText(0, 136, w - 30, 32, 2, 1, 0, "Colours: \\Hred\\A, \\Igreen\\A,\n\\:Kcyan\\; and \\2bold");
        menu.b(1).component(w - 28, 136, 24, 24, 0x10, 0, 0, 0, 0, ICON).i(2).i(1).b(2).s(0).b(0).str("");
        menu.richText(0, h - 34, w, 34, 6, 1, 2, "1 form  2 dialog  3 actions\n0 presses 2   * exit");
        // keys: '1' form, '2' dialog, '3' actions, '0' the current-key command with key '2', '*' exit;
        // soft keys Form and Exit (as commands, and as the soft key codes MicroEmulator sends to a full
        // screen canvas)
        menu.b(0).s(7).s('1').s(1).s('2').s(2).s('3').s(3).s('0').s(4).s('*').s(9).s(SOFT_LEFT).s(1)
                .s(SOFT_RIGHT).s(9);
        menu.s(5).s(1).b(3).i(FORM).b(0).s(2).b(3).i(DIALOG).b(0).s(3).b(3).i(ACTIONS).b(0).s(4).b(7).i('2').s(9).b(1);
        return menu.s(2).s(1).b(0).str("Form").s(9).b(1).str("Exit");
    }

    /** The form: amount (range 1-500, zero padded), PIN (masked), name (text box) and a checkbox. */
    private Out form(int w, int h) throws IOException {
        int fw = w - 70;
        Out menu = new Out().container(0, 0, w, h, 3, 4, 0, 4, 10);
        menu.richText(0, 2, w, 20, 5, 1, 2, "Form");
        menu.richText(2, 26, 62, 20, 2, 1, 0, "Amount");
        // the fields' effect id is the Send command, which '5' in the dialog above sends (command 18)
        menu.text(3, 66, 26, fw, 20, 1, 4, 6, 6, 2, 1, 0, 0, "", 5).field(1, 8 | 64 | 128, '#', "# deletes, 1 to 500", 3)
                .i(500).i(1);
        menu.richText(2, 50, 62, 20, 2, 1, 0, "PIN");
        menu.text(3, 66, 50, fw, 20, 1, 4, 6, 6, 2, 1, 0, 0, "", 5).field(2, 8 | 1, '#', "# deletes", 4);
        menu.richText(2, 74, 62, 20, 2, 1, 0, "Name");
        menu.text(3, 66, 74, fw, 20, 1, 4, 6, 6, 2, 1, 0, 0, "guest", 5).field(3, 0, 0, "Your name", 20);
        menu.richText(2, 98, 62, 20, 2, 1, 0, "Agree");
        menu.text(3, 66, 98, 24, 20, 1, 4, 6, 6, 2, 1, 0, 0, "", 5).field(4, 2, 0, "", 0);
        menu.text(1, 0, h - 40, w, 20, 0, 0, 0, 0, 6, 1, 2, '#', "", 0);
        // keys: down/up move the focus, right/left the cursor, fire clicks, '*' asks in a dialog; soft keys
        // Send and Back
        menu.b(0).s(8).s(DOWN).s(1).s(UP).s(2).s(RIGHT).s(3).s(LEFT).s(4).s(FIRE).s(5).s(SOFT_LEFT).s(6)
                .s(SOFT_RIGHT).s(7).s('*').s(8);
        menu.s(8).s(1).b(10).s(2).b(11).s(3).b(8).s(4).b(9).s(5).b(12).s(6).b(2).i(0).i(77).s(7).b(3).i(HOME).b(0)
                .s(8).b(3).i(CONFIRM).b(0);
        return menu.s(2).s(6).b(0).str("Send").s(7).b(1).str("Back");
    }

    /** The answer to a submit: what the client sent. */
    private Out answer(Session session, String values) throws IOException {
        int w = session.width;
        int h = session.height;
        return new Out().container(0, 0, w, h, 3, 4, 0, 4, 1)
                .richText(0, 20, w, h - 40, 2, 1, 2, "You sent\n" + values.replace(',', '\n'))
                .b(0).s(1).s(SOFT_RIGHT).s(1).s(1).s(1).b(3).i(HOME).b(0).s(1).s(1).b(1).str("Back");
    }

    /** A list taller than the view: focus moves with up/down, fire runs the focused entry. */
    private Out actions(int w, int h) throws IOException {
        Out menu = new Out().container(0, 0, w, h, 3, 4, 10, 4, ACTION_NAMES.length + 1);
        for (int i = 0; i < ACTION_NAMES.length; i++) {
            menu.text(1, 0, 20 + i * 26, w, 26, 1, 4, 6, i + 1, 2, 1, 0, 0, ACTION_NAMES[i], 5);
        }
        // the container for a screen part (action 3), above the entries, added last
        menu.b(2).container(0, 0, w, 20, 0, 0, 0, 0, 0);
        menu.b(0).s(4).s(DOWN).s(20).s(UP).s(21).s(FIRE).s(22).s(SOFT_RIGHT).s(23);
        menu.s(ACTION_NAMES.length + 4);
        for (int i = 0; i < 7; i++) {
            menu.s(i + 1).b(17).i(i + 1);
        }
        menu.s(8).b(14).s(9).b(16).i(78).s(10).b(17).i(10).s(11).b(17).i(11).s(12).b(17).i(12);
        menu.s(20).b(10).s(21).b(11).s(22).b(12).s(23).b(3).i(HOME).b(0);
        return menu.s(1).s(23).b(1).str("Back");
    }

    /** What the entries of the action list ask the stand-in to do (33). */
    private void remoteAction(Session session, int action) throws IOException {
        print("remote action=" + action);
        switch (action) {
        case 1:
            send(session, 19, new Out().i(ACTIONS));
            break;
        case 2:
            send(session, 23, new Out());
            break;
        case 3:
            // to the list's container, its last child
            Out part = new Out().s(ACTION_NAMES.length).s(1)
                    .richText(0, 0, session.width, 20, 5, 2, 2, "A screen part");
            send(session, 11, new Out().i(ACTIONS).b(1).b(0).b(1).i(0).bytes(part.out.toByteArray()));
            break;
        case 4:
            session.partial = !session.partial;
            send(session, 14, new Out().b(session.partial ? 1 : 0));
            break;
        case 5:
            send(session, 20, new Out().str("http://localhost:" + getHttpPort() + "/brileza.jad").s('1').s('*'));
            break;
        case 6:
            // the outcome of a platform request comes in the next hello
            send(session, 34, new Out().b(1).str("http://localhost:" + getHttpPort() + "/").b(0));
            send(session, 29, new Out().b(1));
            break;
        case 7:
            send(session, 34, new Out().b(0).str("5551234").b(0));
            send(session, 29, new Out().b(1));
            break;
        case 12:
            if (session.socket != null) {
                session.socket.close();
            }
            break;
        case 11:
            // a screen with a child of unknown type, twice
            Out broken = new Out().container(0, 0, 10, 10, 0, 0, 0, 4, 1).b(9);
            send(session, 11, screen(HOME, 0, true, "", broken));
            send(session, 11, screen(HOME, 0, true, "", broken));
            break;
        default:
            send(session, 31, new Out());
        }
    }

    /** Sends image parts (21): the part asked for and the one after it, 14000 bytes each at most. */
    private void image(Session session, int id, int first) throws IOException {
        byte[] data = images.get(id);
        print("image request id=" + id + " part=" + first);
        if (data == null) {
            return;
        }
        for (int part = first; part < first + 2 && part * PART < data.length; part++) {
            int size = Math.min(PART, data.length - part * PART);
            send(session, 21, new Out().i(id).i(part).i(data.length).i(size).bytes(data, part * PART, size));
        }
    }

    /** Nine-patch frame 1 (18): 3-pixel light border, dark fill. */
    private static Out frame() throws IOException {
        int b = 3;
        Out out = new Out().s(1).s(b).s(b).s(b).s(b);
        int edge = 0xFFC0D0FF;
        int n = (2 * b + 1) * (2 * b + 1);
        for (int i = 0; i < n; i++) {
            out.i(i == b * b + b + b * b + 2 * b ? 0xFF102040 : edge);
        }
        return out;
    }

    /** A photo larger than one part: seeded noise around a solid block in the middle. */
    public static BufferedImage photo() {
        BufferedImage img = new BufferedImage(120, 64, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(7);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                boolean block = Math.abs(x - 60) < 20 && Math.abs(y - 32) < 12;
                img.setRGB(x, y, block ? 0x30D0F0 : random.nextInt(0x1000000));
            }
        }
        return img;
    }

    /** A round icon: its PNG is opaque, the alpha runs cut the circle out. */
    private static byte[] icon() throws IOException {
        int size = 24;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream runs = new ByteArrayOutputStream();
        int last = -1;
        int count = 0;
        for (int i = 0; i < size * size; i++) {
            int x = i % size - size / 2;
            int y = i / size - size / 2;
            img.setRGB(i % size, i / size, 0xE04040);
            int alpha = x * x + y * y < size * size / 4 ? 63 : 0;
            if (alpha != last || count == 255) {
                if (count > 0) {
                    runs.write(64 | last);
                    runs.write(count);
                }
                last = alpha;
                count = 0;
            }
            count++;
        }
        runs.write(64 | last);
        runs.write(count);
        return image(img, runs.toByteArray());
    }

    /** Image data as Component.drawAndPlay reads it: PNG, alpha runs, then their length, size and place. */
    static byte[] image(BufferedImage img, byte[] alpha) throws IOException {
        Out out = new Out().bytes(png(img));
        if (alpha != null) {
            out.bytes(alpha);
        }
        return out.s(alpha == null ? 0 : alpha.length).i(img.getWidth()).i(img.getHeight()).i(-1).i(-1)
                .out.toByteArray();
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    /**
     * A font as FontTable reads it: id, height, characters, one width each, the two run limits and
     * the run-length alpha of every glyph (below 64: a run of value + 1 transparent pixels; above
     * 191: a run of 256 - value opaque pixels; between: one pixel of that alpha), then extra bytes.
     */
    static byte[] font(int id, Font awtFont, String extra) throws IOException {
        StringBuilder chars = new StringBuilder();
        for (char c = 0x20; c < 0x7f; c++) {
            chars.append(c);
        }
        chars.append('\u2751').append('\u2752');
        Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = measure.getFontMetrics(awtFont);
        int height = metrics.getAscent() + metrics.getDescent();
        Out widths = new Out();
        ByteArrayOutputStream runs = new ByteArrayOutputStream();
        for (int i = 0; i < chars.length(); i++) {
            int w = Math.max(1, metrics.charWidth(chars.charAt(i)));
            widths.b(w);
            BufferedImage glyph = new BufferedImage(w, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = glyph.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(awtFont);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(chars.charAt(i)), 0, metrics.getAscent());
            int p = 0;
            int total = w * height;
            while (p < total) {
                int a = glyph.getRGB(p % w, p / w) >>> 24;
                if (a >= 40 && a <= 215) {
                    runs.write(Math.max(64, Math.min(191, a)));
                    p++;
                    continue;
                }
                boolean opaque = a > 215;
                int n = 0;
                while (p < total && n < 64) {
                    int b = glyph.getRGB(p % w, p / w) >>> 24;
                    if (opaque ? b <= 215 : b >= 40) {
                        break;
                    }
                    n++;
                    p++;
                }
                runs.write(opaque ? 256 - n : n - 1);
            }
        }
        return new Out().i(id).s(height).str(chars.toString()).bytes(widths.out.toByteArray()).b(64).b(191)
                .s(runs.size()).bytes(runs.toByteArray()).b(extra.length()).bytes(extra.getBytes("UTF-8"))
                .out.toByteArray();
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
        public Out bytes(byte[] v) throws IOException { data.write(v); return this; }
        public Out bytes(byte[] v, int offset, int length) throws IOException { data.write(v, offset, length); return this; }
        public Out str(String v) throws IOException {
            byte[] bytes = v.getBytes("UTF-8");
            data.writeShort(bytes.length);
            data.write(bytes);
            return this;
        }

        /**
         * Component: bounds, flags (0x1 focusable), the gradient palette indices (0 for none: the
         * same gradient focused or not), the effect id.
         */
        public Out component(int x, int y, int w, int h, int flags, int from, int to, int effectId) throws IOException {
            return component(x, y, w, h, flags, from, to, 0, effectId, 0);
        }

        /**
         * Component with a nine-patch frame (flag 0x2: the frame id) or an image (flag 0x10: the
         * image id), and a focused gradient that may differ (focusTo, 0 for the same as to).
         */
        public Out component(int x, int y, int w, int h, int flags, int from, int to, int focusTo, int effectId,
                int extra) throws IOException {
            int f = flags | (to != 0 ? 0x4 | 0x8 : 0);
            s(x).s(y).s(w).s(h).s(f);
            if ((f & 0x2) != 0) b(extra);
            if ((f & 0x4) != 0) b(from).b(to);
            if ((f & 0x8) != 0) b(focusTo != 0 ? focusTo : to).b(from);
            if ((f & 0x10) != 0) i(extra);
            return s(effectId);
        }

        /**
         * Container: component, scroll step, flags (0x4 root), then the child count. As a child it
         * follows its type byte, 2.
         */
        public Out container(int x, int y, int w, int h, int from, int to, int scrollStep, int flags, int children)
                throws IOException {
            return component(x, y, w, h, 0, from, to, 0).s(scrollStep).b(flags).s(children);
        }

        /** RichText child: plain text in one colour, not focusable. */
        public Out richText(int x, int y, int w, int h, int color, int font, int align, String text)
                throws IOException {
            return text(1, x, y, w, h, 0, 0, 0, 0, color, font, align, 0, text, 0);
        }

        /**
         * RichText (type 1) or the RichText part of an EditField (type 3): one text, no alternates,
         * the colour index while focused (0 for the same).
         */
        public Out text(int type, int x, int y, int w, int h, int flags, int from, int to, int effectId, int color,
                int font, int align, int style, String text, int focusColor) throws IOException {
            b(type).component(x, y, w, h, flags, from, to, effectId);
            i(color).i(font).b(align).s(style).b(focusColor != 0 ? 2 : 0).str(text);
            return focusColor != 0 ? i(focusColor) : this;
        }

        /**
         * EditField tail after its RichText part: content type, field flags (1 masked, 2 checkbox,
         * 8 editable, 32 secret, 64 range, 128 zero padding), then for other than checkboxes the
         * delete key, the label shown while focused and the maximum length.
         */
        public Out field(int contentType, int flags, int deleteKey, String title, int maxChars) throws IOException {
            b(contentType).b(flags);
            return (flags & 2) != 0 ? this : b(deleteKey).str(title).i(maxChars);
        }
    }
}
