/*
 * Opens a contact's details screen (state 13) from the contacts list and runs its mail search,
 * checking the listed addresses and phones, the query built from each address and the threads
 * found. It uses the mailbox server ContactsTest starts and gives each test a new contacts screen.
 * texts reads a screen's rows as text, taking a DetailRow's subject in place of its text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A contact's details and the mail exchanged with it (src/test/resources/contacts.txt). */
public class ContactDetailsTest extends Harness {
    @BeforeClass
    public static void ownMailbox() throws Exception {
        ContactsTest.ownMailbox();
    }

    @Before
    public void freshScreen() {
        // A new ContactSearchScreen in slot 2 keeps a filter or tab left by an earlier test from
        // carrying over.
        app.screens.setElementAt(new ContactSearchScreen(), 2);
    }

    static List<String> texts(CommandScreen s) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < s.getItemCount(); i++) {
            Element e = s.getItem(i);
            r.add(e instanceof DetailRow ? ((DetailRow) e).entry.subject : e.text);
        }
        return r;
    }

    /** Opens contact label on tab 0 with the select key, then runs its search with the select key. */
    static CommandScreen details(String label) throws Exception {
        ContactsTest.focus(ContactsTest.openContacts(), label);
        key(FIRE);
        assertEquals(13, app.panel.getScreenState());
        return current();
    }

    @Test
    public void contactWithSeveralEntries() throws Exception {
        CommandScreen d = details("Kim Baker");
        assertEquals("Kim Baker", d.title);
        assertEquals(Arrays.asList("kim.baker@home.example.com", "work: kbaker@office.example.org",
                "+44 20 7946 0001", "work: 07700 900123"), texts(d));
        // FIRE on the details screen runs the search and opens a thread list in state 7.
        key(FIRE);
        settle();
        ThreadList t = (ThreadList) current();
        assertEquals(7, app.panel.getScreenState());
        assertEquals(StringUtil.format(Resources.getString(237), "Kim Baker", "NAME"), t.title);
        // Each address adds to:, from:, cc: and bcc: terms joined by OR, in listed order, so two
        // addresses give eight terms; phone numbers add none.
        assertEquals("s=q&q=" + DataStream.encode("to:kim.baker@home.example.com OR from:kim.baker@home.example.com"
                + " OR cc:kim.baker@home.example.com OR bcc:kim.baker@home.example.com OR to:kbaker@office.example.org"
                + " OR from:kbaker@office.example.org OR cc:kbaker@office.example.org OR bcc:kbaker@office.example.org")
                + "&st=0", t.query);
        // t3 reaches Kim only by cc to the second address; t1 holds t1 and t2
        assertEquals(Arrays.asList("Quarterly numbers", "Picnic on Sunday"), texts(t));
    }

    @Test
    public void contactWithOneAddress() throws Exception {
        CommandScreen d = details("Karl Bell");
        // A contact with one address lists just that row.
        assertEquals(Arrays.asList("karl@example.net"), texts(d));
        key(FIRE);
        settle();
        assertEquals(StringUtil.format(Resources.getString(237), "Karl Bell", "NAME"), current().title);
        assertEquals(Arrays.asList("Meeting notes"), texts(current()));
    }
}
