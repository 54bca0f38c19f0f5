package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandInServer.Out;

/** The rules text rests on: FontTable's run-length glyphs and widths, RichText's word wrap. */
public class TextRulesTest {
    static FontTable defaultFont;

    /** The default font as ScreenCache.loadDefaults reads it (outside MicroEmulator its resource lookup fails). */
    @BeforeClass
    public static void loadDefaultFont() throws Exception {
        Component.setErrorReporter(new EventDispatcher(null, null));
        ScreenCache cache = new ScreenCache(Component.getErrorReporter(), null, null);
        // The resource's first byte is the font id; FontTable.load reads the rest.
        Packet resource = new Packet(TextRulesTest.class.getResourceAsStream("/defaultfont.mfont").readAllBytes());
        byte id = resource.readByte();
        defaultFont = FontTable.load(resource, Component.getErrorReporter());
        // putFont is private, so it is reached by reflection.
        Method putFont = ScreenCache.class.getDeclaredMethod("putFont", byte.class, FontTable.class);
        putFont.setAccessible(true);
        putFont.invoke(cache, id, defaultFont);
        // The cache is static on Component, so every test class that runs this loader shares the
        // same font.
        Component.setScreenCache(cache);
    }

    /** 'A' 2x2: one transparent, two opaque, one half alpha pixel; 'B' 3x2: one run of six opaque. */
    static FontTable twoGlyphs() throws Exception {
        Out out = new Out().i(9).s(2).str("AB").b(2).b(3).b(64).b(191).s(4).b(0).b(254).b(128).b(250);
        return FontTable.load(new Packet(out.out.toByteArray()), Component.getErrorReporter());
    }

    @Test
    public void glyphRunsAreDecodedPerGlyph() throws Exception {
        FontTable font = twoGlyphs();
        PixelLayer layer = new PixelLayer(8, 8, new int[256][], 64);
        int[] fg = new int[3];
        int[] bg = new int[3];
        PixelLayer.splitArgb(fg, 0xFFFFFFFF);
        PixelLayer.splitArgbPremultiplied(bg, 0);
        // drawChar returns the glyph's width, 3 for 'B' and 2 for 'A'.
        assertEquals(3, font.drawChar(layer, 1, 1, 'B', 0xFFFFFFFF, fg, 0, bg, false));
        assertEquals(2, font.drawChar(layer, 5, 5, 'A', 0xFFFFFFFF, fg, 0, bg, false));
        int[] p = layer.getPixels();
        for (int y = 1; y < 3; y++) {
            for (int x = 1; x < 4; x++) {
                assertEquals(0xFFFFFFFF, p[y * 8 + x]);
            }
        }
        assertEquals(0, p[0]);
        // (5, 5) is the first pixel of 'A', the transparent run.
        assertEquals("transparent run", 0, p[5 * 8 + 5]);
        assertEquals(0xFFFFFFFF, p[5 * 8 + 6]);
        assertEquals(0xFFFFFFFF, p[6 * 8 + 5]);
        assertTrue("half alpha", p[6 * 8 + 6] != 0 && p[6 * 8 + 6] != 0xFFFFFFFF);
    }

    @Test
    public void widthsCountGlyphsAndSkipEscapeCodes() throws Exception {
        FontTable font = twoGlyphs();
        assertEquals(2, font.charWidth('A'));
        assertEquals("unknown characters take the widest glyph", 3, font.charWidth('Z'));
        // The escapes "\1" and "\2" take no width: 2 + 3 = 5.
        assertEquals(5, font.stringWidth("\\1AB\\2"));
        // The escaped backslash is not in the table and counts as the widest glyph: 2 + 3 + 3 = 8.
        assertEquals("an escaped backslash counts", 8, font.stringWidth("AB\\\\"));
    }

    /** A left-aligned RichText in the default font, white, drawn into the layer. */
    static RichText render(String text, int width, PixelLayer layer) throws Exception {
        Out out = new Out().text(1, 0, 0, width, 200, 0, 0, 0, 0, 2, 1, 0, 0, text, 0);
        Packet packet = new Packet(out.out.toByteArray());
        // RichText's constructor starts after the type byte, so that byte is read off here.
        packet.readByte();
        RichText rich = new RichText(packet);
        // Rendering does the layout that fills lineStarts and lineLengths, which lines() reads.
        rich.renderAt(layer, 0, 0, new int[] {0, 0xFF000000, -1}, 0);
        return rich;
    }

    static List<String> lines(String text, int width) throws Exception {
        RichText rich = render(text, width, new PixelLayer(width, 200, new int[256][], width * 200));
        IntList starts = (IntList) field("lineStarts").get(rich);
        IntList lengths = (IntList) field("lineLengths").get(rich);
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < starts.size(); i++) {
            lines.add(text.substring(starts.get(i), starts.get(i) + lengths.get(i)));
        }
        return lines;
    }

    static Field field(String name) throws Exception {
        Field f = RichText.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void richTextWrapsAtBlanksNewlinesAndInsideLongWords() throws Exception {
        // the text area is the width less 6 pixels of margin
        int twoWords = defaultFont.stringWidth("word word");
        // The text area is one pixel short of "word word", so each word takes its own line.
        assertEquals(Arrays.asList("word", "word", "word"), lines("word word word", twoWords - 1 + 6));
        // A newline breaks the line even where there is room.
        assertEquals(Arrays.asList("word word", "word"), lines("word word\nword", 200));
        List<String> pieces = lines("abcdefghijklmnopqrst", defaultFont.stringWidth("abcdefgh") + 6);
        assertTrue(pieces.toString(), pieces.size() > 1);
        // Breaking inside a word neither drops nor repeats characters.
        assertEquals("abcdefghijklmnopqrst", String.join("", pieces));
        for (String piece : pieces) {
            assertTrue(piece, defaultFont.stringWidth(piece) <= defaultFont.stringWidth("abcdefgh"));
        }
    }

    @Test
    public void escapesAreLaidOutAsTheyAreDrawn() throws Exception {
        // a background escape takes its palette letter with it
        int twoWords = defaultFont.stringWidth("word word");
        // Line one is exactly as wide as "word word" yet holds "\:C" as well, so the escape and
        // its letter take no width.
        assertEquals(Arrays.asList("word \\:Cword", "word"), lines("word \\:Cword word", twoWords + 6));
        // an escaped backslash is drawn, and what follows it moves on
        PixelLayer plain = new PixelLayer(100, 200, new int[256][], 0);
        PixelLayer escaped = new PixelLayer(100, 200, new int[256][], 0);
        render("x", 100, plain);
        render("\\\\x", 100, escaped);
        // "\\" draws a backslash and shifts the 'x', so the pixels differ from plain "x".
        assertFalse(Arrays.equals(plain.getPixels(), escaped.getPixels()));
    }
}
