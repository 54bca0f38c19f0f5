package com.brileza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandInServer;

/** Screens, fonts, colours, frames and images from the server, as the MIDlet draws them. */
public class ScreenJobTest extends HandsetTest {
    /**
     * The second hello, read once in start; the font test checks it.
     */
    static String nextHello;

    @BeforeClass
    public static void start() throws Exception {
        begin(0, -1);
        server.await("hello", 10000);
        nextHello = server.await("hello", 10000);
        assertNotNull(server.await("ping reply", 10000));
    }

    /** Whether a pixel of that colour lies in the rectangle. */
    static boolean has(int[] pixels, int color, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // The width is fixed at 176, the screen the hello reports; the rectangle excludes
                // x1 and y1.
                if (pixels[y * 176 + x] == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void screenSentOverTheWireIsWhatTheClientDraws() throws Exception {
        phone.until(() -> phone.pixel(1, 0) == 0xFF203060);
        int[] pixels = phone.pixels();
        // pixels[26 * 176 + 6] is the pixel at (6, 26).
        assertEquals("frame border", 0xFFC0D0FF, pixels[26 * 176 + 6]);
        assertEquals("frame fill", 0xFF102040, pixels[29 * 176 + 9]);
        assertTrue("title colour", has(pixels, 0xFFFFE080, 0, 2, 176, 24));
        assertTrue("escape code red", has(pixels, 0xFFE04040, 0, 136, 146, 154));
        assertTrue("escape code green", has(pixels, 0xFF40C040, 0, 136, 146, 154));
    }

    @Test
    public void secondFontIsUsedAndListedInTheNextHello() throws Exception {
        assertTrue(nextHello, nextHello.endsWith(" fonts=1,2"));
        int[] pixels = phone.pixels();
        // top starts above and bottom below any row, so the first match sets both; with no match
        // bottom - top is -99 and the assert fails.
        int top = 99;
        int bottom = 0;
        for (int y = 2; y < 24; y++) {
            if (has(pixels, 0xFFFFE080, 0, y, 176, y + 1)) {
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        // Rows 2 to 23 are searched; the title must span at least 11 of them.
        assertTrue("title drawn taller than the default font's capitals", bottom - top >= 11);
    }

    @Test
    public void imageInTwoPartsIsAskedForAssembledAndDrawn() throws Exception {
        assertTrue(server.imageData(2000).length > 14000);
        phone.until(() -> phone.pixel(88, 99) == 0xFF30D0F0);
        // The photo is drawn at (28, 67); alpha is forced to opaque since the screen's pixels are.
        assertEquals(0xFF000000 | StandInServer.photo().getRGB(0, 0), phone.pixel(28, 67));
        assertEquals(0xFF000000 | StandInServer.photo().getRGB(119, 63), phone.pixel(28 + 119, 67 + 63));
    }

    @Test
    public void dialogIsDrawnOverTheScreenBelow() throws Exception {
        phone.show('2', 1002);
        phone.until(() -> phone.pixel(20, 80) == 0xFF505860);
        assertTrue("home dimmed below", phone.pixel(1, 0) != 0xFF203060);
        phone.show('5', 1000);
        phone.until(() -> phone.pixel(1, 0) == 0xFF203060);
    }

    @Test
    public void cachedScreenIsConfirmedByItsUidAndDroppedOnRequest() throws Exception {
        phone.press('3');
        assertNotNull(server.await("screen request id=1003 uid=", 10000));
        phone.until(() -> phone.topScreen() == 1003);
        phone.show(-7, 1000);
        phone.press('3');
        // The second request carries the uid the cached copy has.
        assertNotNull(server.await("screen request id=1003 uid=actions-1", 10000));
        phone.until(() -> phone.topScreen() == 1003);
        phone.press(-5);
        assertNotNull(server.await("dropped screens 1003", 10000));
        phone.show(-7, 1000);
        // a check of the uid that crosses the drop: the client asks for the screen anew
        Object cache = Handset.field(phone.midlet, "screenCache");
        // A uid check for screen 1003 built as the server would send it, arriving after the drop.
        byte[] check = new StandInServer.Out().i(1003).b(9).bytes("actions-1".getBytes("UTF-8")).out.toByteArray();
        Handset.call(cache, "onComponent", 22,
                cache.getClass().getClassLoader().loadClass("unnamed.Packet").getConstructor(byte[].class).newInstance(check));
        // The uid is empty: the client no longer holds the screen.
        assertEquals("screen request id=1003 uid=", server.await("screen request id=1003", 10000));
        phone.until(() -> Handset.call(cache, "getScreen", 1003, false) != null);
        // The screen is fetched into the cache without being shown.
        assertEquals(1000, phone.topScreen());
    }

    @Test
    public void submitAfterTheServerClearsTheCacheShowsItsAnswer() throws Exception {
        phone.show('3', 1003);
        phone.press(-2);
        phone.press(-5);
        assertNotNull(server.await("remote action=2", 10000));
        Object cache = Handset.field(phone.midlet, "screenCache");
        // Waits until the server's clear has taken screen 101 out of the cache.
        phone.until(() -> Handset.call(cache, "getScreen", 101, false) == null);
        // Seven more presses move the focus from entry 2 to entry 9.
        for (int i = 2; i < 9; i++) {
            phone.press(-2);
        }
        // "Send the key code": the waiting screen 101 is no longer cached and is asked for
        phone.press(-5);
        assertNotNull(server.await("screen request id=101", 10000));
        phone.until(() -> phone.topScreen() == 1004);
        phone.show(-7, 1000);
    }

    @Test
    public void evictionDropsCachedScreensButKeepsPinnedOnes() throws Exception {
        phone.show('3', 1003);
        phone.show(-7, 1000);
        // A demand no cache can meet, so every evictable screen goes; only 1003 must be named as
        // dropped.
        Handset.call(Handset.field(phone.midlet, "screenCache"), "ensureFreeMemory", Integer.MAX_VALUE);
        assertEquals("dropped screens 1003", server.await("dropped screens", 10000));
    }
}
