package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandInServer.Out;

/** The rules form fields and focus rest on: EditField range, padding and masking, key bindings, overlap. */
public class FormRulesTest {

    /**
     * Runs once for the class, before any NativeMenu is built, because the screens below need a
     * default font and a renderer.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        // Reuses TextRulesTest's loader: it sets the error reporter and puts the default font into
        // the screen cache.
        TextRulesTest.loadDefaultFont();
        Component.setRenderer(new ScreenDefinitionTest.Surface());
    }

    /** A root with the given children, then key bindings: pairs of key and command type (command i + 1). */
    static NativeMenu screen(Out children, int count, int... bindings) throws Exception {
        // Root container, 176x220, holding count children that the caller has already written.
        Out out = new Out().container(0, 0, 176, 220, 0, 0, 0, 4, count);
        out.bytes(children.out.toByteArray());
        // Keys map to command numbers 1, 2, ... in the order given; for example, bindings -2, 10,
        // -1, 11 give key -2 command 1 and key -1 command 2.
        out.b(0).s(bindings.length / 2);
        for (int i = 0; i < bindings.length; i += 2) {
            out.s(bindings[i]).s(i / 2 + 1);
        }
        // Each command number then gets its type byte: command 1 type 10 and command 2 type 11 for
        // the example above.
        out.s(bindings.length / 2);
        for (int i = 0; i < bindings.length; i += 2) {
            out.s(i / 2 + 1).b(bindings[i + 1]);
        }
        NativeMenu screen = new NativeMenu(new Packet(out.s(0).out.toByteArray()));
        // Focus goes to the first focusable child here; the tests read getTopComponent right after
        // and expect that first field.
        screen.setFocused(true);
        return screen;
    }

    /**
     * An EditField at (x, y), 60x20 and empty, with '#' as its delete key and no title.
     */
    static Out field(Out out, int x, int y, int contentType, int flags, int maxChars) throws Exception {
        return out.text(3, x, y, 60, 20, 1, 0, 0, 0, 2, 1, 0, 0, "", 0).field(contentType, flags, '#', "", maxChars);
    }

    static void type(NativeMenu screen, String keys) {
        for (int i = 0; i < keys.length(); i++) {
            screen.handleKey(keys.charAt(i));
        }
    }

    @Test
    public void rangeIsClampedAndPaddedOnLeavingAndMaskedValuesStayReal() throws Exception {
        // The two ints after the field are its range, 500 then 1. Typing "999" fills the three
        // characters and moves on, and the value is clamped to 500.
        Out children = field(new Out(), 0, 0, 1, 8 | 64 | 128, 3).i(500).i(1);
        field(children, 0, 30, 2, 8 | 1, 4);
        // Key -2 binds to type 10 (focus next) and key -1 to type 11; the test shows type 11
        // returning focus to the amount.
        NativeMenu screen = screen(children, 2, -2, 10, -1, 11);
        EditField amount = (EditField) screen.getTopComponent();
        type(screen, "999");
        EditField pin = (EditField) screen.getTopComponent();
        type(screen, "12");
        // The shown text of the masked field is all '*', not one per digit; collectValues still
        // gives the real "12".
        assertEquals("*******", pin.getText());
        assertEquals("500", amount.getText());
        screen.handleKey(-1);
        assertSame(amount, screen.getTopComponent());
        // Three deletes empty "500" and "0" is typed. On leaving, "0" is below the lower bound 1,
        // so it becomes 1, and padding to three characters gives "001".
        type(screen, "###0");
        screen.handleKey(-2);
        ByteQueue values = new ByteQueue();
        IntList types = new IntList();
        screen.collectValues(values, types);
        assertEquals("001", values.get(0));
        assertEquals("12", values.get(1));
        // The types are the content types given to field(), in child order.
        assertEquals(1, types.get(0));
        assertEquals(2, types.get(1));
    }

    static Out maskedSelectingField(Out out, int y) throws Exception {
        // masked, editable, zero padded to ten characters at most and selecting its value "12" on focus (16, then
        // its two colours)
        return out.text(3, 0, y, 170, 20, 1, 0, 0, 0, 2, 1, 0, 0, "12", 0).field(2, 8 | 1 | 128 | 16, '#', "", 10)
                .b(1).b(2);
    }

    @Test
    public void cursorAndPaddingOfAMaskedFieldWorkOnItsRealValue() throws Exception {
        Out children = maskedSelectingField(maskedSelectingField(new Out(), 0), 30);
        // Two masked fields holding "12" at y 0 and 30, then a plain field at y 60.
        NativeMenu screen = screen(field(children, 0, 60, 3, 8, 3), 3, -2, 10, -4, 8, -3, 9);
        PixelLayer layer = new PixelLayer(176, 220, new int[256][], 176 * 220);
        // '#' deletes from the selected real value; what is typed stays in order, repainted after each key
        type(screen, "#");
        // "12" less one character, then 2345678 and 9, gives "123456789", and padding to ten gives
        // "0123456789". Rendering between keys must leave that real value as typed.
        for (char key : "2345678".toCharArray()) {
            type(screen, String.valueOf(key));
            screen.renderAt(layer, 0, 0, new int[] {0, 0xFF000000, -1}, 0);
        }
        type(screen, "9");
        screen.handleKey(-2);
        // a left key ends the selection before the last character; a right key at the end moves on
        screen.handleKey(-3);
        type(screen, "#");
        screen.handleKey(-4);
        screen.handleKey(-4);
        // The second right key at the end of the field moved focus to the field at y 60.
        assertEquals(60, screen.getTopComponent().originY);
        ByteQueue values = new ByteQueue();
        screen.collectValues(values, new IntList());
        assertEquals("0123456789", values.get(0));
        // On the second field, '#' with the cursor before its last character leaves "2", padded to
        // "0000000002".
        assertEquals("0000000002", values.get(1));
    }

    @Test
    public void bindingWithKeyZeroFiresForAnyKeyBeforeTheFocusedField() throws Exception {
        Out children = field(new Out(), 0, 0, 1, 8, 3);
        field(children, 0, 30, 2, 8, 3);
        NativeMenu screen = screen(children, 2, 0, 10);
        EditField first = (EditField) screen.getTopComponent();
        // The key-0 binding catches '5' before the field does: the field stays empty and focus
        // moves on.
        screen.handleKey('5');
        assertEquals("", first.getText());
        assertEquals(30, screen.getTopComponent().originY);
    }

    @Test
    public void focusMovesOnlyToAComponentThatOverlapsTheFocusedOneHorizontally() throws Exception {
        Out children = field(new Out(), 0, 0, 1, 8, 3);
        // The first field spans x 0 to 60. This one spans 100 to 160, so it does not overlap and
        // is skipped.
        field(children, 100, 30, 2, 8, 3);
        // This field spans x 10 to 70 and overlaps the first, so focus lands here at y 60.
        field(children, 10, 60, 3, 8, 3);
        NativeMenu screen = screen(children, 3, -2, 10);
        screen.handleKey(-2);
        assertEquals(60, screen.getTopComponent().originY);
    }
}
