package com.brileza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Keys, soft keys, commands, focus and form fields, through the MIDlet against the stand-in. */
public class FormJobTest extends HandsetTest {

    @BeforeClass
    public static void start() throws Exception {
        // Socket port open, HTTP port closed.
        begin(0, -1);
        // The first ping reply comes once the client has handled the login reply, so keys pressed
        // after it reach a logged-in client.
        assertNotNull(server.await("ping reply", 10000));
    }

    /** Chooses a MIDP Command as the platform does when a person picks it. */
    static void choose(Object command, Object displayable) {
        Handset.call(phone.canvas, "commandAction", command, displayable);
    }

    @Test
    public void valuesTypedIntoTheFormReachTheServerOnSubmit() throws Exception {
        phone.show('1', 1001);
        phone.press('4');
        phone.press('2');
        phone.press(-2);
        for (char c : "1234".toCharArray()) {
            phone.press(c);
        }
        // the PIN is full: the focus is on the name, which a click opens in a text box
        phone.press(-5);
        phone.until(() -> Handset.field(phone.canvas, "textBox") != null);
        Object textBox = Handset.field(phone.canvas, "textBox");
        Handset.call(textBox, "setString", "Ana");
        // The text box is passed as the displayable, as the platform does for a command on that
        // screen.
        choose(Handset.field(phone.canvas, "doneCommand"), textBox);
        // "Done" moves the focus on, to the checkbox
        phone.press(-5);
        Object[] softKeys = (Object[]) Handset.field(phone.canvas, "menuCommands");
        assertEquals("Send", Handset.call(softKeys[0], "getLabel"));
        choose(softKeys[0], phone.canvas);
        // The values come in field order, and the form's own focus index travels with the submit.
        assertEquals("submit screen=1001 command=77 argument=0 focus=6 values=1:042,2:1234,3:Ana,4:y",
                server.await("submit", 10000));
        phone.until(() -> phone.topScreen() == 1004);
        // The MIDlet is shared by the class's tests, so each test ends back on the home screen
        // 1000.
        phone.show(-7, 1000);
        // the form was kept: shown again from the cache, and the server told so
        phone.press('1');
        assertEquals("shown screen=1001", server.await("shown screen", 10000));
        phone.show(-7, 1000);
    }

    @Test
    public void focusMovesDownTheListAndTheBoundKeyClicksTheFocusedEntry() throws Exception {
        phone.show('3', 1003);
        phone.press(-2);
        phone.press(-2);
        phone.press(-1);
        phone.press(-2);
        phone.press(-5);
        assertEquals("remote action=3", server.await("remote action", 10000));
        // the screen part lands in the list's container, its last child
        Object entries = Handset.field(Handset.call(phone.screens, "topScreen"), "children");
        // The last child is read once here; the wait below polls that part's own children.
        Object part = Handset.call(entries, "get", (Integer) Handset.call(entries, "size") - 1);
        phone.until(() -> (Integer) Handset.call(Handset.field(part, "children"), "size") == 1);
        phone.show(-7, 1000);
    }
}
