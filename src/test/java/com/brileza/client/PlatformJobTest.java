package com.brileza.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Platform requests from the server, and the upgrade prompt, through the MIDlet in MicroEmulator. */
public class PlatformJobTest extends HandsetTest {

    @BeforeClass
    public static void start() throws Exception {
        // over HTTP: on MicroEmulator, closing a socket's input stream (as the client does before its
        // logout) closes the whole socket, and the logout is lost
        begin(-1, 0);
    }

    static void run(Handset phone, int entry) throws Exception {
        // Entry n is reached with n-1 presses down from the first entry, then -5 clicks it; this
        // relies on the focus starting on the first entry.
        for (int i = 1; i < entry; i++) {
            phone.press(-2);
        }
        phone.press(-5);
        assertNotNull(server.await("remote action=" + entry, 10000));
    }

    @Test
    public void outcomesAreStoredAndSentInTheNextHelloAndDownloadEndsTheMidlet() throws Exception {
        assertTrue(server.await("hello", 10000).endsWith(" platform=0 fonts=1"));
        phone.show('3', 1003);
        // MicroEmulator's headless host handles no request: call (bits 0-1) and URL (bits 2-3) fail
        run(phone, 7);
        // platform=2: the call request failed, in bits 0-1.
        assertTrue(server.await("hello", 10000).contains(" platform=2 "));
        phone.press(-1);
        phone.press(-5);
        assertNotNull(server.await("remote action=6", 10000));
        // 10 = 2 + (2 << 2): the URL request failed too, in bits 2-3, and the call outcome is
        // kept.
        assertTrue(server.await("hello", 10000).contains(" platform=10 "));

        phone.press(-1);
        phone.press(-5);
        assertNotNull(server.await("remote action=5", 10000));
        assertNotNull(server.await("logout", 10000));
        phone.until(() -> phone.topScreen() == 102);
        // the Download button is bound to the key '1', Exit to '*'
        phone.show('1', 65547);
        phone.until(() -> (Boolean) Handset.field(phone.midlet, "destroyed"));
    }
}
