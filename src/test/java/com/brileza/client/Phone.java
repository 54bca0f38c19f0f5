package com.brileza.client;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

/** The real MIDlet in MicroEmulator's headless host, in its own process, with the JAD pointed at given ports. */
final class Phone implements AutoCloseable {
    private final Process process;

    private Phone(Process process) {
        this.process = process;
    }

    /** Starts the MIDlet; its RMS lives under home, so a second start with the same home finds it. */
    static Phone start(File home, int socketPort, int httpPort) throws IOException {
        File jadFile = jad(home, socketPort, httpPort);
        // The emulator's jar location, so the child JVM gets MicroEmulator and the compiled
        // client; target/classes is relative to the working directory.
        String emulator = org.microemu.app.Headless.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // user.home points at home so the file RMS is written under it and found again by a later
        // start.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home.getAbsolutePath(), "-cp", emulator + File.pathSeparator + "target/classes",
                "org.microemu.app.Headless", "--rms", "file", "com.brileza.client.ClientMain",
                "--propertiesjad", jadFile.getAbsolutePath());
        // Both output streams go to phone.log, so the child never blocks on an unread pipe.
        builder.redirectErrorStream(true).redirectOutput(new File(home, "phone.log"));
        return new Phone(builder.start());
    }

    /** The project's JAD, written into dir with its server ports replaced. */
    static File jad(File dir, int socketPort, int httpPort) throws IOException {
        // The replaced text must match the JAD exactly; if it doesn't, the default ports stay and
        // nothing fails here.
        String jad = new String(Files.readAllBytes(new File("Brileza.jad").toPath()), "UTF-8")
                .replace("serverPort: 7070", "serverPort: " + socketPort)
                .replace("httpServerPort: 7071", "httpServerPort: " + httpPort);
        File jadFile = new File(dir, "Brileza.jad");
        Files.write(jadFile.toPath(), jad.getBytes("UTF-8"));
        return jadFile;
    }

    /** A loopback port that nothing listens on. */
    static int freePort() throws IOException {
        // The socket is closed on return, so nothing listens there, though another process may
        // take the port meanwhile.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public void close() throws InterruptedException {
        process.destroy();
        // Waits for the process to end so a following start never overlaps it on the same home.
        process.waitFor();
    }
}
