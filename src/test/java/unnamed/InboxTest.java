/*
 * Inbox and folder tests over the sample mailbox. inbox() signs in only when the login form is
 * current and returns panel 0. rows() flattens a list into thread keys with unread and starred
 * marks, so one string comparison checks order and state. paintTitle renders a list title
 * offscreen and returns its pixels, so two renders can be compared.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Inbox and folders from the sample mailbox (stubs/mailbox.txt); no conversation is opened. */
public class InboxTest extends Harness {
    static ThreadList inbox() throws Exception {
        if (current() == login()) {
            signIn("pat", "secret");
        }
        return (ThreadList) app.panel.getPanel(0);
    }

    /** Thread ids in list order, "*" unread (bold), "!" starred (flag icon). */
    static String rows(ThreadList l) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < l.getItemCount(); i++) {
            Message m = ((DetailRow) l.getItem(i)).entry;
            // Example: a read, starred thread m4 gives "m4!" and an unread thread m3 gives "m3*".
            // trim() drops the trailing space, and an empty list gives "".
            sb.append(m.threadKey).append(m.marked ? "*" : "").append(m.flagged ? "!" : "").append(' ');
        }
        return sb.toString().trim();
    }

    static int[] paintTitle(ThreadList l, boolean unread, int h) {
        // This overwrites app.unread before painting, so the caller must restore it; the first
        // test sets it back to true afterwards.
        app.unread = unread;
        int w = app.panel.getWidth();
        Image img = Image.createImage(w, h);
        GraphicsWrapper g = new GraphicsWrapper(img.getGraphics());
        g.setFont(FontSet.getBoldFont());
        l.paintTitle(g, 0, 0, w, h);
        // getRGB fills px row by row with scanlength w, so the array holds all w * h pixels of the
        // title strip.
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }

    @Test
    public void signInShowsTheInboxThreadsNewestFirst() throws Exception {
        ThreadList l = inbox();
        assertEquals(4, app.panel.getScreenState());
        assertSame(l, current());
        assertEquals("m4! m3* m6 m7* m9", rows(l));
        Message lake = ((DetailRow) l.getItem(1)).entry;
        assertEquals("Alex Morgan, pat (3)", lake.sender);
        assertEquals("Lake weekend", lake.subject); // the first subject
        assertTrue(app.hasUnread());
        int h = CommandScreen.getTitleHeight(l.title);
        // the unread icon is drawn into the title, and only while a thread is unread
        assertFalse(Arrays.equals(paintTitle(l, true, h), paintTitle(l, false, h)));
        app.unread = true;
    }

    @Test
    public void goToFolderShowsItsThreadsAndKeyZeroTheInbox() throws Exception {
        inbox();
        key(LEFT_SOFT);
        key(DOWN);
        key(FIRE); // Go to
        for (int i = 0; i < 4; i++) {
            key(DOWN); // Inbox, Contacts, Search results, Settings, Sent
        }
        key(FIRE);
        settle();
        assertEquals(7, app.panel.getScreenState());
        ThreadList r = (ThreadList) current();
        assertEquals(Resources.getString(53), r.title);
        assertEquals("m3* m6 m8", rows(r));
        assertNull(current().openMenu);

        // From the folder list, LEFT_SOFT then '0' must land on state 0 with the same rows as the
        // inbox.
        key(LEFT_SOFT);
        key('0');
        settle();
        assertEquals(0, app.panel.getScreenState());
        assertEquals("m4! m3* m6 m7* m9", rows((ThreadList) current()));
    }

    @Test
    public void withoutSessionNoRequestIsSentAndTheLoginFormShows() throws Exception {
        inbox();
        restart();
        assertSame(login(), current());
        // With the session gone, afterwards no progress dialog may be focused and the state must
        // still be 5.
        app.panel.getPanel(7).confirmSave(true); // what key 0 and go-to Inbox do
        assertNull(ViewPanel.focused());
        assertEquals(5, app.panel.getScreenState());
    }
}
