/*
 * Tests the settings form reached from the login screen. Before each test, null is saved under
 * "Settings" and the app restarts, so the boxes start at their default states. Boxes are read
 * reflectively from panel 12 and flipped by activating them and pressing select; the right soft
 * key saves and returns to state 4, and the left one drops the edits.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SettingsTest extends Harness {
    @Before
    public void defaults() throws Exception {
        // Runs before the restart so the new app loads the default settings.
        Resources.getStore().openSink().save("Settings", null);
        restart();
    }

    static CheckItem box(String name) throws Exception {
        return (CheckItem) field(app.panel.getPanel(12), name);
    }

    /** Opens settings with the login screen's Back key. */
    static SettingsForm open() throws Exception {
        key(LEFT_SOFT);
        assertEquals(12, app.panel.getScreenState());
        return (SettingsForm) current();
    }

    static void toggle(String name) throws Exception {
        // Activating the box and then pressing select flips it the way a user would.
        current().activate(box(name));
        key(FIRE);
    }

    @Test
    public void okSavesTheBoxesAndTheyAreKeptAcrossARestart() throws Exception {
        SettingsForm f = open();
        assertTrue(box("hideImagesItem").pressed);
        assertFalse(box("saveLoginItem").pressed);
        assertTrue(box("secureItem").pressed);
        assertEquals(5, f.getItemCount());
        toggle("hideImagesItem");
        toggle("autoSyncItem");
        key(RIGHT_SOFT);
        assertEquals(4, app.panel.getScreenState());
        assertTrue(SettingsForm.isHideImages());
        // The saved choices give the request suffix "&sig=1"; after the cancel test it is "".
        assertEquals("&sig=1", CommandScreen.buildSuffix(true));
        restart();
        assertTrue(SettingsForm.isHideImages());
        assertTrue(SettingsForm.isAutoSync());
        assertFalse(SettingsForm.isSaveLogin());
        open();
        // The hide-images box reads inverted: it starts checked, and unchecking it made
        // isHideImages true, so after the restart it shows unchecked.
        assertFalse(box("hideImagesItem").pressed);
        assertTrue(box("autoSyncItem").pressed);
        assertFalse(box("syncItem").pressed);
    }

    @Test
    public void cancelDropsTheEdits() throws Exception {
        open();
        toggle("saveLoginItem");
        toggle("syncItem");
        key(LEFT_SOFT);
        assertEquals(4, app.panel.getScreenState());
        assertFalse(SettingsForm.isSaveLogin());
        assertFalse(SettingsForm.isSyncEnabled());
        // the form the go-to menu shows
        assertFalse(box("saveLoginItem").pressed);
        restart();
        assertFalse(SettingsForm.isSaveLogin());
        assertEquals("", CommandScreen.buildSuffix(true));
    }

    @Test
    public void theSecureBoxIsOnlyForAcceptedDomains() throws Exception {
        LoginForm f = login();
        type(f, (TextInputForm) field(f, "emailField"), "pat@example.com");
        type(f, (TextInputForm) field(f, "passwordField"), "secret");
        key(RIGHT_SOFT);
        open();
        // For an example.com address the form has no secure box, yet saving still leaves secure
        // on.
        assertNull(box("secureItem"));
        key(RIGHT_SOFT);
        assertTrue(SettingsForm.isSecure());
    }
}
