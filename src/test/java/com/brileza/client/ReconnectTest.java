package com.brileza.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.StandInServer;

/** A dropped connection: the client shows the server's offline screen, reconnects and logs in again. */
public class ReconnectTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer(0, -1);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void droppedConnectionIsReopenedWithTheSameSession() throws Exception {
        Handset phone = Handset.start(server, folder.getRoot());
        assertNotNull(server.await("ping reply", 10000));
        phone.press('3');
        phone.until(() -> phone.topScreen() == 1003);
        for (int i = 1; i < 12; i++) {
            phone.press(-2);
        }
        phone.press(-5);
        assertNotNull(server.await("connection closed", 10000));
        String hello = server.await("hello", 10000);
        assertTrue(hello, hello.contains(" session=100 ") && hello.contains(" offline=true "));
        phone.until(() -> phone.topScreen() == 1000);
    }
}
