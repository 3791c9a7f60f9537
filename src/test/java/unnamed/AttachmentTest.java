/*
 * Drives the app by key presses to open message attachments and checks the screen each one brings
 * up. openEntry focuses a link in a message row and presses select, then shown asserts panel state
 * 9 with a one-item MessageBodyScreen titled by the attachment name, and text reads that item's
 * preview. The tests cover a picture, a text and a binary entry, the attachment list reached from
 * a summary entry, and answers the body screen cannot show, all on the shared app and the Harness
 * and ConversationTest helpers.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ConversationTest.*;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;

/** Opening an attachment, and the attachment list. */
public class AttachmentTest extends Harness {
    /** Selects entry i of r and checks the attachment screen that opens; OK goes back. */
    static MessageBodyScreen openEntry(MessageRow r, int i, String name) throws Exception {
        // The link has to be focused first because FIRE acts on the focused link; settle runs
        // before shown so the checks see the loaded answer.
        focusLink(r, i, false);
        key(FIRE);
        settle();
        return shown(name);
    }

    static MessageBodyScreen shown(String name) {
        assertEquals(9, app.panel.getScreenState());
        MessageBodyScreen s = (MessageBodyScreen) current();
        assertEquals(name, s.title);
        assertEquals(1, s.getItemCount());
        return s;
    }

    static String text(MessageBodyScreen s) {
        // The limit of 999 is passed so the texts compared below come back whole rather than cut
        // short.
        return ((MessageText) s.getItem(0)).getTextPreview(999);
    }

    @Test
    public void entriesOpenPictureTextAndDescription() throws Exception {
        // Row 2 of the "Lake weekend" conversation holds the picture link used here.
        MessageRow r = row(open("Lake weekend"), 2);
        IconItem picture = (IconItem) openEntry(r, 0, "photo.png").getItem(0);
        assertEquals(60, picture.icon.getImageWidth());
        // RIGHT_SOFT leaves the attachment screen and returns to state 6.
        key(RIGHT_SOFT);
        assertEquals(6, app.panel.getScreenState());
        // From state 6 the '#' key opens the same picture again.
        key('#');
        settle();
        assertTrue(shown("photo.png").getItem(0) instanceof IconItem);
        // lastRequests is a private static Hashtable keyed by screen; reflection reads the first
        // request string recorded for the current screen.
        Field f = DataStream.class.getDeclaredField("lastRequests");
        f.setAccessible(true);
        assertTrue(((String[]) ((Hashtable) f.get(null)).get(current()))[0].endsWith("&trc=0"));
        key(RIGHT_SOFT);

        MessageList l = open("Trip files");
        r = row(l, 0);
        l.activate(r);
        key(FIRE);
        // Selecting the activated row leaves its link base at 2, checked before its entries are
        // opened.
        assertEquals(2, r.getLinkBase());
        assertTrue(text(openEntry(r, 0, "notes.txt")).startsWith("Packing list for the lake weekend - tent"));
        key(RIGHT_SOFT);
        // A binary attachment shows its name, type and byte count, not its contents.
        assertEquals("data.bin: application/octet-stream, 96 bytes", text(openEntry(r, 1, "data.bin")));
    }

    @Test
    public void summaryEntryOpensTheListWhoseEntriesOpen() throws Exception {
        MessageRow r = row(open("Workshop agenda and material"), 0);
        // In this row the summary link sits at base 1, and entry 0 is that summary.
        assertEquals(1, r.getLinkBase());
        focusLink(r, 0, false);
        key(FIRE);
        assertEquals(10, app.panel.getScreenState());
        AttachmentsForm f = (AttachmentsForm) current();
        assertEquals("4 attachments", f.title);
        assertEquals(4, f.getItemCount());
        // Item 2 of the four-item list is the picture.
        f.activate(f.getItem(2));
        key(FIRE);
        settle();
        assertTrue(shown("photo.png").getItem(0) instanceof IconItem);
        key(RIGHT_SOFT);
        // Going back from the picture returns to the same form instance, not a rebuilt one.
        assertSame(f, current());
        f.activate(f.getItem(1));
        // Command 4 from ViewPanel opens the activated item 1 without the select key.
        f.commandAction(ViewPanel.getItem(4), app.panel);
        settle();
        assertTrue(text(shown("notes.txt")).startsWith("Packing list"));
        key(RIGHT_SOFT);
        // Two back presses: the text screen to the list, then the list to state 6.
        key(RIGHT_SOFT);
        assertEquals(6, app.panel.getScreenState());
    }

    @Test
    public void answersThatCannotBeShownSayWhy() throws Exception {
        // The body screen is taken straight from panel 9 and fed answers through handleEvent, so
        // no request is sent.
        MessageBodyScreen s = (MessageBodyScreen) app.panel.getPanel(9);
        app.panel.showPanel(9);
        s.title = "x.png";
        // reset runs before each answer so the previous answer's item is gone.
        s.reset();
        // Image bytes that are not a PNG are replaced by resource string 42.
        s.handleEvent(answer("attid", "i", "x.png", "not a png".getBytes()));
        assertEquals(Resources.getString(42), text(s));
        s.reset();
        s.handleEvent(answer("attid", "t", "text/plain", "0", "x.png"));
        assertEquals(Resources.getString(102), text(s));
        s.reset();
        // An answer naming other.txt does not match the title x.png and leaves the screen empty.
        s.handleEvent(answer("attid", "t", "text/plain", "1", "other.txt", ":late"));
        assertEquals(0, s.getItemCount());
        try {
            // An answer of kind "cv" is not shown; it throws a RuntimeException carrying resource
            // string 102.
            s.handleEvent(answer("cv"));
            fail();
        } catch (RuntimeException e) {
            assertEquals(Resources.getString(102), e.getMessage());
        }
    }
}
