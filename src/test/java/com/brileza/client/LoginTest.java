package com.brileza.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.StandInServer;

/** The login job: the MIDlet in MicroEmulator against the stand-in server. */
public class LoginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final StandInServer server;

    public LoginTest() throws Exception {
        // A fresh server per test with the HTTP port closed; it listens before any phone starts.
        server = new StandInServer(0, -1);
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void helloCarriesTheJadIdsAndTheNextHelloTheStoredClientId() throws Exception {
        File home = folder.newFolder();
        String hello;
        String login;
        // Each Phone is its own process; closing it ends that process before the second start
        // reads the same RMS under home.
        try (Phone phone = Phone.start(home, server.getSocketPort(), Phone.freePort())) {
            // A longer wait for the first hello: a new JVM has to start and load the emulator.
            hello = server.await("hello", 30000);
            login = server.await("login", 10000);
            // the ping after the login reply comes back once the client has handled the reply
            assertNotNull(server.await("ping reply", 10000));
        }
        assertNotNull(hello);
        // clientId=-1 is sent while the RMS holds no id yet.
        assertTrue(hello, hello.contains(" clientId=-1 installId=1001 channel=7 group=1 session=0 screen=176x220 "));
        assertNotNull(login);
        // The id is the text between "login clientId=" and the next space: "login clientId=42 x"
        // gives "42".
        String clientId = login.substring("login clientId=".length(), login.indexOf(' ', "login ".length()));

        try (Phone phone = Phone.start(home, server.getSocketPort(), Phone.freePort())) {
            hello = server.await("hello", 30000);
        }
        assertNotNull(hello);
        assertTrue(hello, hello.contains(" clientId=" + clientId + " installId=1001 "));
    }
}
