/*
 * Tests the contacts screen against a mail server started from stubs/MailServer.java on
 * src/test/resources/contacts.txt. ownMailbox swaps that server in for the shared one before
 * signing in, and each test then gets a new contacts screen. pick walks soft-key menus by pressing
 * DOWN until the selected entry matches, going into submenus for every label but the last, and tap
 * waits for the repaint that dates a multi-tap key. The tests cover the frequent and full lists,
 * multi-tap filtering and deletion, calling and composing from the menu, and typed recipients that
 * are checked or refused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Contacts: list, multi-tap search, call, compose and typed recipients (src/test/resources/contacts.txt). */
public class ContactsTest extends Harness {
    /** Puts a server on the test mailbox in place of the sample one (same port) and signs in. */
    @BeforeClass
    public static void ownMailbox() throws Exception {
        // The old process is stopped and awaited so the port is free before the new server binds
        // it.
        server.destroy();
        server.waitFor();
        server = new ProcessBuilder("java", "stubs/MailServer.java", "" + port, "src/test/resources/contacts.txt")
                .redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints a line starting with "listening", so sign-in never races
        // its start-up.
        while (!in.readLine().startsWith("listening")) {
        }
        // The rest of the output is drained on a daemon thread so the server does not block on a
        // full pipe and the test JVM can still exit.
        Thread drain = new Thread(() -> in.lines().count());
        drain.setDaemon(true);
        drain.start();
        signIn("pat", "secret");
    }

    /** Each test starts from a contacts screen as the app builds it. */
    @Before
    public void freshScreen() {
        app.screens.setElementAt(new ContactSearchScreen(), 2);
    }

    /** Opens soft key k's menu and chooses the entries whose labels start with path (submenus). */
    static void pick(int k, String... path) throws Exception {
        key(k);
        for (int p = 0; p < path.length; p++) {
            ItemMenu m = current().openMenu;
            // Submenus open as a chain through the private "sub" field; the innermost one takes
            // the keys.
            while (field(m, "sub") != null) {
                m = (ItemMenu) field(m, "sub");
            }
            for (int n = 0; !((MenuItem) m.getSelectedItem()).text.startsWith(path[p]); n++) {
                // The assertion stops the loop once DOWN has been pressed as many times as there
                // are items, so a missing label fails with that label.
                assertTrue(path[p], n < m.getItemCount());
                key(DOWN);
            }
            // Each element but the last is entered with key -4; the last is chosen with FIRE.
            key(p < path.length - 1 ? -4 : FIRE);
        }
        settle();
    }

    static ContactSearchScreen openContacts() throws Exception {
        pick(LEFT_SOFT, Resources.getString(171), Strings.SAVE);
        assertEquals(2, app.panel.getScreenState());
        return (ContactSearchScreen) current();
    }

    static List<String> rows(CommandScreen s) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < s.getItemCount(); i++) {
            // Rows hidden by the search filter are left out.
            if (s.getItem(i) instanceof ContactItem && s.getItem(i).visible) {
                r.add(((ContactItem) s.getItem(i)).entry.label);
            }
        }
        return r;
    }

    static String count(int id, int n) {
        // For count(81, 5), "(5)" fills CONTACT_COUNT in resource 81.
        return StringUtil.format(Resources.getString(id), "(" + n + ")", "CONTACT_COUNT");
    }

    /** Focuses the first row named label. */
    static void focus(CommandScreen s, String label) {
        int i = 0;
        while (!(s.getItem(i) instanceof ContactItem && ((ContactItem) s.getItem(i)).entry.label.equals(label))) {
            i++;
        }
        s.activate(s.getItem(i));
    }

    /** A digit key, then the wait for the paint that starts its one-second multi-tap window. */
    static void tap(ContactSearchScreen s, char digit) throws Exception {
        key(digit);
        // The key counts only once the search text is non-empty and lastKeyTime is less than 900
        // ms old.
        waitFor(() -> !s.searchText.toString().isEmpty() && s.lastKeyTime > System.currentTimeMillis() - 900);
    }

    @Test
    public void goToContactsListsFrequentThenAll() throws Exception {
        ContactSearchScreen s = openContacts();
        // The frequent list shows five contacts in its own order.
        assertEquals(count(81, 5), s.title);
        assertEquals(Arrays.asList("Kim Baker", "Lena Cole", "Karl Bell", "Mo Diaz", "noreply@shop.example.com"), rows(s));
        // The menu entry is matched on resource 79's text before " CONTACT"; the full list shows
        // six sorted by name.
        pick(RIGHT_SOFT, Resources.getString(79).split(" CONTACT")[0]);
        assertEquals(count(79, 6), s.title);
        assertEquals(Arrays.asList("Karl Bell", "Kim Baker", "Lena Cole", "Mo Diaz", "noreply@shop.example.com", "Zoe Young"), rows(s));
    }

    @Test
    public void multiTapFiltersAndClearDeletes() throws Exception {
        ContactSearchScreen s = openContacts();
        tap(s, '5');
        tap(s, '5');
        // Two quick presses of '5' cycle to "k" within one window.
        assertEquals("k", s.searchText.toString());
        assertEquals(Arrays.asList("Kim Baker", "Karl Bell"), rows(s));
        // Waiting past the one-second window makes the next '5' start a new letter, "j".
        Thread.sleep(1100);
        tap(s, '5');
        assertEquals("kj", s.searchText.toString());
        assertEquals(Arrays.asList(), rows(s));
        MultiLineLabel none = (MultiLineLabel) field(s, "searchLabel");
        assertTrue(none.visible);
        // With no matches the search label shows resource 73 with the typed text.
        assertEquals(StringUtil.format(Resources.getString(73), "kj", "STR"), none.text);
        // After key -8 the search text loses its last letter and the matches return.
        key(-8);
        assertEquals("k", s.searchText.toString());
        assertEquals(Arrays.asList("Kim Baker", "Karl Bell"), rows(s));
        // the caret blinks once keys stop
        boolean on = (Boolean) field(s, "cursorOn");
        // Polls up to 40 times 50 ms, two seconds, for the caret flag to flip.
        for (int i = 0; i < 40 && on == (Boolean) field(s, "cursorOn"); i++) {
            Thread.sleep(50);
        }
        assertTrue(on != (Boolean) field(s, "cursorOn"));
        // "more" switches a filtered frequent list to all contacts
        key(-8);
        for (int i = 0; i < 4; i++) {
            // Four quick presses of '9' give "z".
            tap(s, '9');
        }
        assertEquals("z", s.searchText.toString());
        // No frequent contact matches "z"; Zoe Young is only in the full list.
        assertEquals(Arrays.asList(), rows(s));
        // Choosing "more" switches to all contacts and keeps the filter.
        s.activate((Element) field(s, "moreItem"));
        key(FIRE);
        settle();
        assertEquals(count(79, 6), s.title);
        assertEquals(Arrays.asList("Zoe Young"), rows(s));
    }

    @Test
    public void menuCallsAndComposes() throws Exception {
        List<String> requests = new ArrayList<>();
        // MicroEmulator reports platform requests through its message listeners, so the tel:
        // request can be seen here.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> requests.add(text));
        ContactSearchScreen s = openContacts();
        focus(s, "Kim Baker");
        pick(RIGHT_SOFT, Strings.LABEL_ACTION, "work");
        waitFor(() -> !requests.isEmpty());
        // The call goes to the work number with its spaces removed.
        assertTrue(requests.get(0), requests.get(0).endsWith(" tel:07700900123"));
        pick(RIGHT_SOFT, Strings.LABEL_ACTION_ALT, "work");
        assertEquals(1, app.panel.getScreenState());
        assertEquals("kbaker@office.example.org", ((TextInputForm) field(current(), "toField")).getText());
    }

    @Test
    public void typedRecipientsAreCheckedAndInvalidOnesRefused() throws Exception {
        Message.composeMail("", app.panel);
        pick(RIGHT_SOFT, Resources.getString(50));
        ContactSearchScreen s = (ContactSearchScreen) current();
        // Opened from the compose form, the contacts screen is on tab 1.
        assertEquals(1, s.tab);
        pick(RIGHT_SOFT, Strings.LABEL_ADD_RECIPIENT);
        waitFor(() -> app.getDisplay().getCurrent() instanceof TextBox);
        TextBox box = (TextBox) app.getDisplay().getCurrent();
        box.setString("bob at example");
        fire(box, Strings.OK);
        waitFor(() -> app.getDisplay().getCurrent() instanceof Alert);
        Alert alert = (Alert) app.getDisplay().getCurrent();
        assertEquals(Resources.getString(70), alert.getTitle());
        assertEquals(StringUtil.format(Resources.getString(69), "bob at example", "EM_ADDR"), alert.getString());
        // getCommandListener is not public, so reflection reaches the alert's listener to dismiss
        // it as the user would.
        Method l = Displayable.class.getDeclaredMethod("getCommandListener");
        l.setAccessible(true);
        ((CommandListener) l.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
        waitFor(() -> app.getDisplay().getCurrent() instanceof TextBox);
        TextBox again = (TextBox) app.getDisplay().getCurrent();
        // After the refusal the same text comes back for editing.
        assertEquals("bob at example", again.getString());
        // A name with an angle-bracket address and a semicolon-separated second address are both
        // taken.
        again.setString("Mo <mo@example.com>; new@example.org");
        fire(again, Strings.OK);
        waitFor(() -> app.getDisplay().getCurrent() == app.panel);
        assertEquals(Arrays.asList("mo@example.com", "new@example.org"), s.getCheckedAddresses());
        // With the two typed addresses the title counts 7 rows instead of 5.
        assertEquals(count(81, 7), s.title);
        // Refresh list asks the server again
        pick(RIGHT_SOFT, Strings.LABEL_REFRESH);
        assertEquals(count(81, 5), s.title);
        assertEquals(Arrays.asList("mo@example.com"), s.getCheckedAddresses());
    }
}
