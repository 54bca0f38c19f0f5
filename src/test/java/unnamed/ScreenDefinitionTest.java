package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.StandInServer.Out;

/** A screen definition as ScreenCache reads component 11, and the rules its keys and frames rest on. */
public class ScreenDefinitionTest {

    /** Records the dirty rectangles that components pass to the platform surface. */
    static final class Surface implements Screen {
        /**
         * Counts repaintArea calls only; every other surface call is ignored.
         */
        int clips;

        /**
         * Never decodes an image, so image components draw nothing here.
         */
        public boolean decodeImage(byte[] d, int o, int l, int a, int b, int[] p) { return false; }
        public void drawPixelArray(int[] d, int o, int s, int x, int y, int w, int h) { }
        public void flushGraphics() { }
        public void flushGraphics(int x, int y, int w, int h) { }
        public int getHeight() { return 220; }
        public int getWidth() { return 176; }
        public void repaintArea(int x, int y, int w, int h) { clips++; }
        public void setClip(int x, int y, int w, int h) { }
        public void setCommands(String[] labels, byte[] types) { }
    }

    /** A RichText, two editable fields, '#' bound to command 7 = FOCUS_NEXT (type 10). */
    static NativeMenu twoFieldScreen() throws Exception {
        Out out = new Out();
        out.container(0, 0, 176, 220, 0, 0, 0, 4, 3);
        out.richText(0, 0, 176, 20, 2, 1, 0, "Form");
        out.text(3, 0, 30, 176, 20, 1, 0, 0, 0, 2, 1, 0, 0, "", 0).field(0, 8, 0, "", 4);
        out.text(3, 0, 60, 176, 20, 1, 0, 0, 0, 2, 1, 0, 0, "", 0).field(0, 8, 0, "", 4);
        // Key '#' maps to command 7.
        out.b(0).s(1).s('#').s(7);
        // Command 7 has type 10.
        out.s(1).s(7).b(10);
        out.s(0);
        return new NativeMenu(new Packet(out.out.toByteArray()));
    }

    @Test
    public void keyBoundToFocusNextMovesTheFocusToTheNextField() throws Exception {
        Component.setErrorReporter(new EventDispatcher(null, null));
        Surface surface = new Surface();
        Component.setRenderer(surface);
        NativeMenu screen = twoFieldScreen();
        screen.setFocused(true);
        Component first = screen.getTopComponent();
        assertTrue(first instanceof EditField);
        assertTrue(first.isFocused());

        assertTrue(screen.handleKey('#'));

        Component second = screen.getTopComponent();
        assertTrue(second instanceof EditField);
        assertFalse(second == first);
        assertTrue(second.isFocused());
        assertFalse(first.isFocused());
        // Moving the focus asked for at least one repaint.
        assertTrue(surface.clips > 0);
    }

    /** Paging down focuses the last child the page shows whole, one that ends on its bottom edge too. */
    @Test
    public void pageDownFocusesAChildThatEndsOnTheBottomEdge() throws Exception {
        Component.setErrorReporter(new EventDispatcher(null, null));
        Component.setRenderer(new Surface());
        Out out = new Out();
        out.container(0, 0, 176, 100, 0, 0, 20, 0, 3);
        out.text(1, 0, 0, 176, 20, 1, 0, 0, 0, 2, 1, 0, 0, "a", 0);
        // Child b spans y 60 to 120 and child c spans 120 to 180, in a view 100 high with scroll
        // step 20; the test expects paging down to end on c.
        out.text(1, 0, 60, 176, 60, 1, 0, 0, 0, 2, 1, 0, 0, "b", 0);
        out.text(1, 0, 120, 176, 60, 1, 0, 0, 0, 2, 1, 0, 0, "c", 0);
        // '#' bound to command 7 = PAGE_DOWN (type 8)
        out.b(0).s(1).s('#').s(7);
        out.s(1).s(7).b(8);
        out.s(0);
        NativeMenu screen = new NativeMenu(new Packet(out.out.toByteArray()));
        screen.setFocused(true);
        assertTrue(screen.handleKey('#'));
        assertEquals("c", ((RichText) screen.getTopComponent()).getText());
    }

    /** A child that fails to draw (a colour past the palette) leaves the clip to its container's other children. */
    @Test
    public void aChildThatFailsToDrawLeavesTheClipAsItFoundIt() throws Exception {
        Component.setErrorReporter(new EventDispatcher(null, null));
        Out out = new Out();
        out.container(0, 0, 176, 220, 0, 0, 0, 4, 2);
        out.b(2).container(0, 0, 176, 50, 0, 0, 0, 0, 1).richText(0, 0, 176, 20, 9, 1, 0, "");
        // Gradient from palette entry 1, covering rows 100 to 120.
        out.text(1, 0, 100, 176, 20, 0, 1, 1, 0, 2, 1, 0, 0, "", 0);
        out.b(0).s(0).s(0).s(0);
        PixelLayer layer = new PixelLayer(176, 220, new int[256][], 0);
        new NativeMenu(new Packet(out.out.toByteArray())).drawItem(layer, new int[] {0, 0xFF112233, -1}, 0);
        // Pixel (5, 110) lies in the second child, so the failure of the first did not leave a
        // clip that shuts it out.
        assertEquals(0xFF112233, layer.getPixels()[110 * 176 + 5]);
    }

    @Test
    public void frameDrawsItsBottomEdgeOnlyInsideTheClip() {
        PixelLayer layer = new PixelLayer(10, 10, new int[256][], 0);
        // no corners, a bottom edge of two rows, no fill
        int[] frame = {0, 0, 0, 2, 0, 0xFF00FF00, 0xFF00FF00};
        layer.intersectClip(0, 5, 10, 5);
        // Height 6 puts the two-row bottom edge on rows 4 and 5; the clip starts at row 5, so only
        // row 5 is drawn.
        layer.drawNinePatch(0, 0, 10, 6, frame, 0);
        // Rows -8 to -5 lie outside both the layer and the clip; this draw must touch nothing.
        layer.drawNinePatch(0, -8, 10, 4, frame, 0);
        int[] pixels = layer.getPixels();
        assertEquals("above the clip", 0, pixels[4 * 10]);
        assertEquals(0xFF00FF00, pixels[5 * 10]);
        // with a fill, and the whole frame above the clip
        frame[4] = 0xFF0000FF;
        layer.drawNinePatch(0, 0, 10, 4, frame, 0);
        // The check uses row 6 because row 5 is already green from the first frame.
        assertEquals("drawn at the clip top, below its own rows", 0, layer.getPixels()[6 * 10]);
    }
}
