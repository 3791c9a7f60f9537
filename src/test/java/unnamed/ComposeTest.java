/*
 * Covers writing mail through the compose form (state 1): compose signs in first when the panel
 * shows state 5, then opens the form with a prefilled To, and menu chooses a soft-key menu entry
 * by label prefix. The tests send a message and find it in the first tab with the signature, keep
 * the form and show the server's text for a bad address, resume a draft after a restart and clear
 * it by sending, and bring picked contacts back into To. resumeLabel builds the menu text offered
 * for resuming a form from its subject.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class ComposeTest extends Harness {
    /**
     * The first tab label is the one the sent test opens.
     */
    static final String SENT = (String) TabKinds.getLabels().elementAt(0);

    static ComposeForm compose(String to) throws Exception {
        if (app.panel.getScreenState() == 5) {
            signIn("pat", "secret");
        }
        Message.composeMail(to, app.panel);
        assertEquals(1, app.panel.getScreenState());
        return (ComposeForm) current();
    }

    static TextInputForm f(ComposeForm c, String name) throws Exception {
        return (TextInputForm) field(c, name);
    }

    /** Opens the soft key's menu and chooses the entry whose text starts with label. */
    static void menu(int softKey, String label) throws Exception {
        key(softKey);
        ItemMenu m = current().openMenu;
        for (int i = 0; i < m.getItemCount(); i++) {
            if (m.getItem(i).text.startsWith(label)) {
                m.activate(m.getItem(i));
                // The entry is only activated by the loop; FIRE chooses it and settle waits for
                // the result.
                key(FIRE);
                settle();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    static String resumeLabel(String subject) {
        // The subject fills SUBJ in Strings.SUBJECT, and that text fills RESUME in resource 173,
        // e.g. "Trip photos" becomes the draft's resume entry.
        String l = StringUtil.format(Strings.SUBJECT, subject, "SUBJ");
        return StringUtil.format(l, Resources.getString(173), "RESUME");
    }

    static void pick(String address) throws Exception {
        ContactSearchScreen s = (ContactSearchScreen) current();
        for (int i = 0; i < s.getItemCount(); i++) {
            // Rows are matched by their entry title equal to the whole address.
            if (s.getItem(i) instanceof ContactItem && address.equals(((ContactItem) s.getItem(i)).entry.title)) {
                s.activate(s.getItem(i));
                key(FIRE);
                return;
            }
        }
        throw new AssertionError("no row " + address);
    }

    @Test
    public void sendShowsInSentWithSignature() throws Exception {
        ComposeForm c = compose("bea@example.net");
        type(c, f(c, "subjectField"), "Lunch on Friday");
        type(c, f(c, "bodyField"), "Noon at the corner cafe?");
        // autoSync is switched on only for the send, and finally turns it off again even if the
        // menu fails.
        Resources.getStore().autoSync = true;
        try {
            menu(RIGHT_SOFT, Resources.getString(49));
        } finally {
            Resources.getStore().autoSync = false;
        }
        // Sending ends on an Alert; setting the panel current again lets the test go on.
        waitFor(() -> app.getDisplay().getCurrent() instanceof Alert);
        app.getDisplay().setCurrent(app.panel);
        assertTrue(app.panel.getScreenState() != 1);
        // A sent form is emptied, To included.
        assertEquals("", f(c, "toField").getText());
        app.panel.openPanel(SENT, 2);
        settle();
        ThreadList sent = (ThreadList) current();
        DetailRow row = null;
        for (int i = 0; i < sent.getItemCount(); i++) {
            // The last matching row is kept if the subject occurs more than once.
            if (sent.getItem(i) instanceof DetailRow && "Lunch on Friday".equals(((DetailRow) sent.getItem(i)).entry.subject)) {
                row = (DetailRow) sent.getItem(i);
            }
        }
        assertNotNull(row);
        sent.activate(row);
        key(FIRE);
        settle();
        String text = current().getContent();
        // The shown mail holds the body and the "Sent from my phone" signature.
        assertTrue(text, text.contains("Noon at the corner cafe?") && text.contains("Sent from my phone"));
    }

    @Test
    public void badAddressShowsServerTextAndKeepsForm() throws Exception {
        ComposeForm c = compose("dana@example.com");
        type(c, f(c, "toField"), "dana@example.com, bob@nowhere");
        type(c, f(c, "subjectField"), "Typo");
        menu(RIGHT_SOFT, Resources.getString(49));
        // A rejected send stays on the form in state 1 with the server's text in an error label at
        // item 0.
        assertEquals(1, app.panel.getScreenState());
        MultiLineLabel err = (MultiLineLabel) c.getItem(0);
        assertEquals("\"bob@nowhere\" is not a valid address.", err.text);
        assertEquals("Typo", f(c, "subjectField").getText());
        assertEquals("dana@example.com, bob@nowhere", f(c, "toField").getText());
    }

    @Test
    public void draftSurvivesRestartAndSendingClearsIt() throws Exception {
        ComposeForm c = compose("chris.doyle@example.org");
        // A newline in the subject and a non-ASCII body check that the draft keeps text exactly.
        type(c, f(c, "subjectField"), "Trip photos\nand maps");
        type(c, f(c, "bodyField"), "Here they are, ça va?");
        // the program closes while compose shows
        restart();
        // After the restart the user must sign in before the draft can be resumed.
        signIn("pat", "secret");
        menu(LEFT_SOFT, resumeLabel("Trip photos"));
        c = (ComposeForm) current();
        assertEquals("chris.doyle@example.org", f(c, "toField").getText());
        assertEquals("Trip photos\nand maps", f(c, "subjectField").getText());
        assertEquals("Here they are, ça va?", f(c, "bodyField").getText());
        menu(RIGHT_SOFT, Resources.getString(49));
        waitFor(() -> app.getDisplay().getCurrent() instanceof Alert);
        app.getDisplay().setCurrent(app.panel);
        // Sending removes the "draft" entry from ScreenRegistry.
        assertNull(ScreenRegistry.getEntry("draft"));
        key(LEFT_SOFT);
        // No resume entry is left in the left menu; the second LEFT_SOFT closes it.
        for (int i = 0; i < current().openMenu.getItemCount(); i++) {
            assertTrue(!CommandScreen.isResumeCommand(current().openMenu.getItem(i).text));
        }
        key(LEFT_SOFT);
    }

    @Test
    public void pickedContactsComeBackIntoTo() throws Exception {
        ComposeForm c = compose("dana@example.com");
        // Resource 50's entry leads to contact search, state 2.
        menu(RIGHT_SOFT, Resources.getString(50));
        assertEquals(2, app.panel.getScreenState());
        pick("bea@example.net");
        // The form has no subject, so resource 232 stands in for it in the resume label.
        menu(LEFT_SOFT, resumeLabel(Resources.getString(232)));
        assertEquals(1, app.panel.getScreenState());
        // The picked address is appended to the prefilled one after a comma.
        assertEquals("dana@example.com, bea@example.net", f(c, "toField").getText());

        // an emptied form that goes picking resumes as itself, not as the older draft
        type(c, f(c, "subjectField"), "Old");
        // The form holding "Old" is put away as a draft before a blank form is opened.
        menu(LEFT_SOFT, Strings.DRAFT);
        c = compose("");
        menu(RIGHT_SOFT, Resources.getString(50));
        pick("alex@work.example.org");
        menu(LEFT_SOFT, resumeLabel(Resources.getString(232)));
        assertEquals("alex@work.example.org", f(c, "toField").getText());
        // An empty subject shows the blank form came back, not the "Old" draft.
        assertEquals("", f(c, "subjectField").getText());
    }
}
