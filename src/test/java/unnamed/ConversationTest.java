/*
 * Tests walk through the client's conversation screen against the sample mailbox. open() signs in
 * when needed, picks an inbox row by exact subject and returns the opened MessageList. focusLink()
 * steps a message row's focus to a given entry or link. answer() builds a raw reply so a list can
 * parse it directly, with no request. A static listener collects every reported URL, so tests can
 * poll for links that ask the platform to open them.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

/** Reading a conversation, the full message and the links of a body. */
public class ConversationTest extends Harness {
    /** URLs handed to MIDlet.platformRequest (the headless emulator reports each one). */
    static final Vector urls = new Vector();
    static {
        // Registered once, when the class loads. The Vector is never cleared, so checks use
        // contains() rather than counts, and its synchronized methods let the listener add entries
        // while a test polls.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
            // "URL: " is five characters, hence i + 5. Only text containing it is recorded, and
            // everything after its first occurrence is kept.
            int i = text.indexOf("URL: ");
            if (i >= 0) {
                urls.addElement(text.substring(i + 5));
            }
        });
    }

    /** From the inbox, selects the thread with that subject and waits for the conversation. */
    static MessageList open(String subject) throws Exception {
        // When the panel reports state 5, the fixed test account signs in before the inbox is
        // read.
        if (app.panel.getScreenState() == 5) {
            signIn("pat", "secret");
        }
        // Refocusing and settling come before the cast, because the current screen must be a
        // ThreadList here or the cast throws.
        app.panel.focus();
        settle();
        ThreadList t = (ThreadList) current();
        // The first row whose subject equals the argument exactly is activated and opened with
        // FIRE. The screen must then report state 6. If no row matches, an AssertionError naming
        // the subject is thrown.
        for (int i = 0; i < t.getItemCount(); i++) {
            if (((DetailRow) t.getItem(i)).entry.subject.equals(subject)) {
                t.activate(t.getItem(i));
                key(FIRE);
                settle();
                assertEquals(6, app.panel.getScreenState());
                return (MessageList) current();
            }
        }
        throw new AssertionError(subject);
    }

    static MessageRow row(MessageList l, int i) {
        return (MessageRow) l.getItem(i);
    }

    /** Presses DOWN (UP when up) until entry or link i of r has the focus. */
    static void focusLink(MessageRow r, int i, boolean up) throws Exception {
        // Bounded at 300 presses, so a link that never takes focus fails the assert instead of
        // looping forever. Repaints are serviced before each key so the row's focus reflects the
        // previous press.
        for (int n = 0; n < 300 && r.getFocusedIndex() != i; n++) {
            app.panel.serviceRepaints();
            key(up ? UP : DOWN);
        }
        assertEquals(i, r.getFocusedIndex());
    }

    /**
     * A byte[] part is written as a 4-byte big-endian length followed by its bytes. Any other part
     * is cast to String and written with writeUTF, as a 2-byte length and modified UTF-8. For
     * example, answer("cv") yields 00 02 'c' 'v', and a part of another type throws
     * ClassCastException.
     */
    static DataStream answer(Object... parts) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        for (Object p : parts) {
            if (p instanceof byte[]) {
                o.writeInt(((byte[]) p).length);
                o.write((byte[]) p);
            } else {
                o.writeUTF((String) p);
            }
        }
        return new DataStream(b.toByteArray());
    }

    @Test
    public void conversationShowsRowsAndSelectToggles() throws Exception {
        MessageList l = open("Lake weekend");
        assertEquals("Lake weekend", l.title);
        assertEquals(3, l.getItemCount());
        MessageRow first = row(l, 0), last = row(l, 2);
        assertEquals("m1", first.message.threadKey);
        assertEquals("m3", last.message.threadKey);
        assertFalse(first.message.marked);
        assertTrue(last.message.marked);
        assertTrue(last.getTextPreview(999).startsWith("North car park works."));
        assertEquals(1, last.getLinkBase());
        // The expanded last row must be more than 40 pixels taller than a collapsed one. Pressing
        // FIRE on it switches its height to the collapsed value and back.
        int header = first.getPreferredHeight(), open = last.getPreferredHeight();
        assertTrue(open > header + 40);
        assertSame(last, l.getSelectedItem());
        key(FIRE);
        assertEquals(header, last.getPreferredHeight());
        key(FIRE);
        assertEquals(open, last.getPreferredHeight());
        // Activating the unmarked first row and pressing FIRE is expected to mark it and grow it
        // past the collapsed height.
        l.activate(first);
        key(FIRE);
        assertTrue(first.message.marked);
        assertTrue(first.getPreferredHeight() > header);
    }

    @Test
    public void bodyWrapsAndEveryLinkKindOpens() throws Exception {
        MessageRow r = row(open("Neighbourhood garden: summer update"), 0);
        assertEquals(4, r.getItemCount());
        // Each wrapped block, measured in the bold font from its x offset, must end at least 12
        // pixels inside the row width.
        for (int i = 0; i < r.blocks.size(); i++) {
            Element b = (Element) r.blocks.elementAt(i);
            assertTrue(b.text, b.width + FontSet.getBoldFont().stringWidth(b.text) <= r.width - 12);
        }
        // Link 0 leads to state 1 with the address already in toField, so the conversation is
        // reopened before the next links.
        focusLink(r, 0, false);
        key(FIRE);
        assertEquals(1, app.panel.getScreenState());
        assertEquals("garden@example.org", ((TextInputForm) field(current(), "toField")).getText());

        r = row(open("Neighbourhood garden: summer update"), 0);
        focusLink(r, 1, false);
        key(FIRE);
        focusLink(r, 2, false);
        key(FIRE);
        waitFor(() -> urls.contains("https://garden.example.org/rota") && urls.contains("tel:+15550142"));
        // Moving down to 3, up to 2 and down again checks that focus moves both ways before link 3
        // is fired. Afterwards the first row shows 3 entries and its text ends with the closing
        // line.
        focusLink(r, 3, false);
        focusLink(r, 2, true);
        focusLink(r, 3, false);
        key(FIRE);
        settle();
        r = row((MessageList) current(), 0);
        assertEquals(3, r.getItemCount());
        assertTrue(r.getTextPreview(99999).endsWith("(for the garden committee)"));
    }

    @Test
    public void answerFieldsAndMarkupAreParsed() throws Exception {
        // The reply is fed straight to panel 6. In the second "a=" field the name keeps its own
        // comma, because only the first two commas separate number, kind and name. In the body,
        // "<y" is kept as text while the anchor is reduced to its text.
        MessageList l = (MessageList) app.panel.getPanel(6);
        l.handleEvent(answer("cv", "Sub", "1", "6", "i=x1", "f=", "o=1", "a=1,i,a.png", "a=2,f,report, final.pdf",
                "a=3,d,c.txt", "x <y <a href=\"mailto:a@b.org\">a@b.org</a> z"));
        MessageRow r = row(l, 0);
        assertEquals("report, final.pdf", r.message.attachmentUrls[1]);
        assertEquals("2", r.message.getAttachmentId(1));
        assertEquals(1, r.getLinkBase());
        assertEquals(2, r.getItemCount());
        assertEquals("x <y a@b.org z", r.getTextPreview(99));
    }
}
