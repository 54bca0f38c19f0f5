package com.brileza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The server's queries about the device, and the remote log. */
public class QueryJobTest extends HandsetTest {

    @BeforeClass
    public static void start() throws Exception {
        begin(0, -1);
    }

    @Test
    public void queriesAfterLoginAreAnsweredWithNamesFlagsAndValues() throws Exception {
        assertEquals("classes javax.microedition.lcdui.game.GameCanvas=true javax.microedition.media.Manager=true"
                + " com.example.Missing=false", server.await("classes", 10000));
        assertEquals("properties serverAddress=localhost microedition.platform=MicroEmulator"
                + " no.such.property=(none)", server.await("properties", 10000));
        String capabilities = server.await("capabilities", 10000);
        // Encoding and timings depend on the host, so only their form is checked.
        assertTrue(capabilities, capabilities.matches("capabilities mask=14 utf8=true encoding=\\S+ png=true"
                + " cpu=\\d+ drawing=\\d+"));
        assertTrue(server.await("hello", 10000).contains(" session=100 "));
        assertNotNull(server.await("ping reply", 10000));
    }

    @Test
    public void errorArrivesAsALogEntryAndItsRepeatOnceWithItsCount() throws Exception {
        phone.show('3', 1003);
        // Ten presses down reach the eleventh entry, whose screen makes the client report the
        // error below.
        for (int i = 0; i < 10; i++) {
            phone.press(-2);
        }
        phone.press(-5);
        String error = "1000,0MContainer:addComponent:Invalid component type:9";
        assertEquals("log level=1 category=34 message=" + error, server.await("log level=1 category=34", 10000));
        // the repeat is counted, and sent once the next, different entry comes
        assertNull(server.await("log level=1 category=34", 500));
        Handset.call(phone.midlet, "notifyMessage", (short) 3, (short) 92, "next");
        // The held repeat goes out first, its count placed before the message.
        assertEquals("log level=1 category=34 message=(1 times)" + error, server.await("log level=1", 10000));
        assertEquals("log level=3 category=92 message=next", server.await("log level=3 category=92", 10000));
        // an error reported with no comment sends the exception's message alone
        Handset.call(phone.midlet, "reportError", (short) 8, null, new RuntimeException("no comment"));
        assertEquals("log level=1 category=8 message=no comment", server.await("log level=1 category=8", 10000));
        phone.show(-7, 1000);
    }

    @Test
    public void entriesAboveTheLevelAreDroppedAndTenAreKeptWhileOffline() throws Exception {
        Object midlet = phone.midlet;
        Handset.call(midlet, "notifyMessage", (short) 4, (short) 90, "above the level");
        Handset.call(midlet, "notifyMessage", (short) 3, (short) 90, "at the level");
        assertEquals("log level=3 category=90 message=at the level", server.await("log level=3 category=90", 10000));
        java.lang.reflect.Field ready = midlet.getClass().getDeclaredField("loggedIn");
        ready.setAccessible(true);
        // With loggedIn cleared the client holds entries instead of sending them.
        ready.setBoolean(midlet, false);
        // Twelve entries while offline; only the first ten are kept.
        for (int i = 0; i < 12; i++) {
            Handset.call(midlet, "notifyMessage", (short) 1, (short) 91, "entry " + i);
        }
        // After onClose the held entries arrive in order, each marked (OFFLINE).
        Handset.call(midlet, "onClose");
        for (int i = 0; i < 10; i++) {
            assertEquals("log level=1 category=91 message=entry " + i + " (OFFLINE)",
                    server.await("log level=1 category=91", 10000));
        }
        // Entries 10 and 11 were dropped and never arrive.
        assertNull(server.await("log level=1 category=91", 500));
    }
}
