package com.brileza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.StandInServer;

/** With the socket port closed the client falls back to HTTP polling; exit sends the logout. */
public class HttpFallbackTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer(-1, 0);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void clientLogsInOverHttpShowsTheScreenAndExitSendsTheLogout() throws Exception {
        Handset phone = Handset.start(server, folder.getRoot());
        assertTrue(server.await("hello", 10000).contains(" session=0 "));
        assertTrue(server.await("http /", 10000).startsWith("http /1 answered "));
        assertNotNull(server.await("ping reply", 10000));
        // the control packet 28 closed the second worker: requests go to p/
        assertNotNull(server.await("http /p/", 10000));
        phone.until(() -> phone.pixel(1, 0) == 0xFF203060);

        phone.press('*');
        assertEquals("logout", server.await("logout", 10000));
        phone.until(() -> (Boolean) Handset.field(phone.midlet, "destroyed"));
    }
}
