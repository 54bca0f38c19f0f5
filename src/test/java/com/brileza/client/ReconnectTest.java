package com.brileza.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A dropped connection: the client shows the server's offline screen, reconnects and logs in again. */
public class ReconnectTest extends HandsetTest {

    @BeforeClass
    public static void start() throws Exception {
        begin(0, -1);
    }

    @Test
    public void droppedConnectionIsReopenedWithTheSameSession() throws Exception {
        assertNotNull(server.await("ping reply", 10000));
        phone.show('3', 1003);
        for (int i = 1; i < 12; i++) {
            phone.press(-2);
        }
        phone.press(-5);
        assertNotNull(server.await("connection closed", 10000));
        String hello = server.await("hello", 10000);
        // The reconnect keeps session 100 and tells the server it was offline.
        assertTrue(hello, hello.contains(" session=100 ") && hello.contains(" offline=true "));
        phone.until(() -> phone.topScreen() == 1000);
    }
}
