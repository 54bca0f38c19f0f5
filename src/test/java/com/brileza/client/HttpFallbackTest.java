package com.brileza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** With the socket port closed the client falls back to HTTP polling; exit sends the logout. */
public class HttpFallbackTest extends HandsetTest {

    @BeforeClass
    public static void start() throws Exception {
        // The socket port is closed and HTTP open, so the client's socket attempt fails and it
        // must poll over HTTP.
        begin(-1, 0);
    }

    @Test
    public void clientLogsInOverHttpShowsTheScreenAndExitSendsTheLogout() throws Exception {
        assertTrue(server.await("hello", 10000).contains(" session=0 "));
        assertTrue(server.await("http /", 10000).startsWith("http /1 answered "));
        assertNotNull(server.await("ping reply", 10000));
        // the control packet 28 closed the second worker: requests go to p/
        assertNotNull(server.await("http /p/", 10000));
        // This pixel colour at (1, 0) marks the home screen as drawn.
        phone.until(() -> phone.pixel(1, 0) == 0xFF203060);

        phone.press('*');
        assertEquals("logout", server.await("logout", 10000));
        // The exit key ends the MIDlet: its destroyed flag turns true.
        phone.until(() -> (Boolean) Handset.field(phone.midlet, "destroyed"));
    }
}
