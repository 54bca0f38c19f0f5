package com.brileza.client;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

import stubs.StandInServer;

/** A test class's stand-in server and the MIDlet in MicroEmulator beside it (one JVM per class). */
public abstract class HandsetTest {
    /**
     * A class rule, so the folder lives as long as the class's server and MIDlet.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static StandInServer server;
    static Handset phone;

    /** Starts the stand-in on free ports (-1 leaves one closed), then the MIDlet, up to its first screen. */
    static void begin(int socketPort, int httpPort) throws Exception {
        server = new StandInServer(socketPort, httpPort);
        server.start();
        phone = Handset.start(server, folder.getRoot());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Only the server is stopped; the MIDlet stays in this JVM, hence one JVM per test class.
        server.stop();
    }
}
