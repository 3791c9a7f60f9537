/*
 * Tests of the app menu, shortcut keys, the progress dialog, error alerts and taps, all on the
 * signed-in inbox. appMenu() rebuilds the current screen's menu and flattens it, so one comparison
 * checks labels, shortcuts and submenus. Several tests rely on settle() after each key so menu
 * actions and requests have finished before the asserts.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** App menu, shortcut keys, progress and error dialogs, taps. */
public class MenuTest extends Harness {
    static ThreadList inbox() throws Exception {
        if (current() == login()) {
            signIn("pat", "secret");
        }
        return (ThreadList) app.panel.getPanel(0);
    }

    /** The current screen's app menu as built on showing it: "label/shortcut" entries. */
    static String appMenu() throws Exception {
        // attach() comes first so the menu is built before its items are read. Example: an entry
        // with text T, shortcut '1' and no submenu gives "T/1, ".
        app.panel.attach(current());
        Vector v = current().leftMenu.items;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            MenuItem m = (MenuItem) v.elementAt(i);
            // field() returns Object, so the private iconChar is unboxed from Character. Zero
            // means the entry has no shortcut.
            char c = (Character) field(m, "iconChar");
            sb.append(m.text).append(c != 0 ? "/" + c : "").append(m.submenu != null ? ">" : "").append(", ");
        }
        return sb.toString();
    }

    @Test
    public void appMenuWithAndWithoutDraft() throws Exception {
        inbox();
        // Removing "draft" first gives the menu without a resume entry. plain holds the four
        // entries that come before it.
        ScreenRegistry.remove("draft");
        String exit = StringUtil.format(Resources.getString(170), app.getShortName(), "APP_NAME_SHORT");
        String plain = Resources.getString(167) + ", " + Resources.getString(171) + ">, " + Strings.LIST + "/1, "
                + Strings.DRAFT + "/2, ";
        assertEquals(plain + exit + ", ", appMenu());
        assertTrue(CommandScreen.getKeyImages().glyphWidth('1') > 0); // glyph cells laid out

        Message.composeMail("quinn@example.com", app.panel);
        ComposeForm f = (ComposeForm) current();
        type(f, (TextInputForm) field(f, "subjectField"), "Picnic plan");
        key(LEFT_SOFT);
        // After a subject is typed, '2' in the menu goes home. The menu must then show the resume
        // entry between the plain entries and the exit entry.
        key('2'); // home; leaving keeps the draft
        settle();
        String resume = StringUtil.format(Strings.SUBJECT, "Picnic plan", "SUBJ");
        assertEquals(plain + StringUtil.format(resume, Resources.getString(173), "RESUME") + ", " + exit + ", ", appMenu());
        key(LEFT_SOFT);
        // plain has four entries, so four DOWN presses from the first entry reach the resume
        // entry, the fifth.
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(FIRE);
        assertSame(f, current());
        assertEquals("Picnic plan", ((TextInputForm) field(f, "subjectField")).getText());
        // The draft is removed again so later tests build the menu without the resume entry.
        ScreenRegistry.remove("draft");
        app.panel.focus();
        settle();
    }

    @Test
    public void shortcutKeysInTheMenuRefreshAndGoHome() throws Exception {
        inbox();
        app.panel.openPanel(Resources.getString(53), 2);
        settle();
        ThreadList r = (ThreadList) current();
        int n = r.getItemCount();
        // After reset(), the count must be back to n once key '1' in the menu has settled. This
        // shows the key refreshes the list and closes the menu.
        r.reset();
        key(LEFT_SOFT);
        key('1');
        settle();
        assertNull(r.openMenu);
        assertSame(r, current());
        assertEquals(n, r.getItemCount());
        key(LEFT_SOFT);
        key('2');
        settle();
        assertEquals(4, app.panel.getScreenState());
        // without a menu open, a key the screen does not take is a shortcut too
        ThreadList home = (ThreadList) current();
        int m = home.getItemCount();
        home.reset();
        // This time no menu is open, so key '1' goes to the screen and is expected to refresh it
        // too.
        key('1');
        settle();
        assertEquals(m, home.getItemCount());
        app.panel.openPanel(Resources.getString(53), 2);
        settle();
        key('0');
        settle();
        assertEquals(0, app.panel.getScreenState());
    }

    @Test
    public void progressDialogHoldsTheCommandsAndAFailureGivesThemBack() throws Exception {
        ThreadList home = inbox();
        app.panel.focus();
        settle();
        ItemMenu menu;
        // holding the cookie jar's lock keeps the request from going out
        synchronized (DataStream.class) {
            key(LEFT_SOFT);
            // A reference to the menu is kept so that, once the lock is released, the test can
            // check the same object is given back.
            menu = home.leftMenu;
            key('1');
            assertNotNull(ViewPanel.focused());
            assertNull(home.rightCommand);
            assertNull(home.leftMenu);
            assertNotSame(home, home.listener);
        }
        settle();
        assertSame(ViewPanel.getItem(1), home.rightCommand);
        assertSame(home, home.listener);
        assertSame(menu, home.leftMenu);

        app.panel.showPanel(7);
        ThreadList r = (ThreadList) current();
        // After the failed request an Alert appears, and its title is checked. Once the panel is
        // current again, r must have its command and listener back, and LEFT_SOFT must open its
        // own menu.
        r.load("v=unknown", "x"); // HTTP 400
        settle();
        waitFor(() -> app.getDisplay().getCurrent() instanceof Alert);
        assertEquals(Resources.getString(43), app.getDisplay().getCurrent().getTitle());
        app.getDisplay().setCurrent(app.panel); // the alert's dismiss
        assertSame(ViewPanel.getItem(1), r.rightCommand);
        assertSame(r, r.listener);
        key(LEFT_SOFT);
        assertSame(r.leftMenu, r.openMenu);
        key(LEFT_SOFT);
    }

    @Test
    public void tapsActAsKeys() throws Exception {
        ThreadList home = inbox();
        app.panel.focus();
        settle();
        int h = app.panel.getHeight();
        Element row = home.getItem(1);
        // y is the title height, plus the adjusted 16 spacing, plus the second row's top, plus 2.
        // So the tap lands 2 pixels inside that row, and x = 20 keeps it away from the edge.
        app.panel.pointerPressed(20, CommandScreen.getTitleHeight(home.title) + home.layoutSpec.getAdjustedSpacing(16) + row.top + 2);
        settle();
        assertEquals(6, app.panel.getScreenState());

        CommandScreen s = current();
        app.panel.pointerPressed(2, h - 2); // left half of the soft bar
        ItemMenu m = s.openMenu;
        assertNotNull(m);
        app.panel.paint(Image.createImage(app.panel.getWidth(), h).getGraphics()); // places the menu
        Element home2 = m.getItem(3);
        // menuX and menuY are read by reflection after the paint. The tap goes 4 pixels right of
        // the menu's left edge, into the fourth item (index 3), using the same y formula as the
        // row tap.
        app.panel.pointerPressed((Integer) field(m, "menuX") + 4,
                (Integer) field(m, "menuY") + m.layoutSpec.getAdjustedSpacing(16) + home2.top + 2);
        settle();
        assertEquals(4, app.panel.getScreenState());
    }
}
