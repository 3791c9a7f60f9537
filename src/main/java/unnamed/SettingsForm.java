/*
 * Edits the shared settings object through check items: the constructor fills each item from the
 * stored values, and the OK command writes them back, saves with a flush and returns to panel 4.
 * The static accessors read the same object, so setSettings must be called before any of them and
 * before a form is built, since settings starts as null.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class SettingsForm extends CommandScreen implements CommandListener {
    private static String getSaveLabel() {
        return Resources.getString(252);
    }

    public static Resources settings = null;


    public static void setSettings(Resources backend) {
        settings = backend;
    }

    public static void setSyncOn(boolean syncOn) {
        settings.setSyncEnabled(syncOn);
    }

    public static void saveSettings(boolean flush) {
        settings.saveSettings(flush);
    }

    public static boolean isAutoSync() {
        return settings.autoSync;
    }

    public static boolean isSaveLogin() {
        return settings.saveLogin;
    }

    public static boolean isSecure() {
        return settings.secure;
    }

    public static boolean isSyncEnabled() {
        return settings.syncEnabled;
    }

    public static boolean isHideImages() { return settings.hideImages; }

    private CheckItem warningsItem;
    private CheckItem saveLoginItem;
    private CheckItem syncItem;
    private CheckItem autoSyncItem;
    private CheckItem hideImagesItem;
    private CheckItem secureItem;


    /**
     * Commands are matched by label, so any command whose label is not OK acts as cancel and
     * leaves the settings untouched.
     */
    public final void commandAction(Command c, Displayable d) {
        String cmd = c.getLabel();

        if (Strings.OK.equals(cmd)) {
            // hideImages and showWarnings are shown inverted in their items, so both are negated
            // back here; with no secure item, secure is saved as true.
            settings.hideImages = !hideImagesItem.pressed;
            settings.saveLogin = saveLoginItem.pressed;
            settings.showWarnings = !warningsItem.pressed;
            settings.syncEnabled = syncItem.pressed;
            settings.autoSync = autoSyncItem.pressed;
            settings.secure = secureItem != null ? secureItem.pressed : true;

            settings.saveSettings(true);

            panel.flush();
            panel.showPanel(4);
        } else {
            panel.flush();
            panel.showPanel(4);
            // go-to Settings shows slot 12 as it is: a fresh form shows the stored values again
            GraphicsWrapper.getSurface().screens.setElementAt(new SettingsForm(), 12);
        }
    }

    public SettingsForm() {
        super(Strings.SETTINGS);

        backgroundColor = 16775127;

        setColors(16438899, 16443576, 16447469, 16436043);
        leftCommand = ViewPanel.getItem(2);
        rightCommand = ViewPanel.getItem(3);

        setLayout(5);
        mode = 2;
        listener = this;

        int itemWidth = panel.getWidth() - font.getHeight() - 10;

        hideImagesItem = new CheckItem(Resources.getString(247));
        hideImagesItem.setWidth(itemWidth);
        // pressed shows the opposite of hideImages; commandAction negates it again.
        hideImagesItem.pressed = !settings.hideImages;
        addItem(hideImagesItem);

        saveLoginItem = new CheckItem(getSaveLabel());
        saveLoginItem.setWidth(itemWidth);
        saveLoginItem.pressed = settings.saveLogin;
        addItem(saveLoginItem);
        // The secure item exists only when LoginForm.isGoogleAccount holds at construction time.
        if (LoginForm.isGoogleAccount()) {
            secureItem = new CheckItem(Resources.getString(248));
            secureItem.setWidth(itemWidth);
            secureItem.pressed = settings.secure;
            addItem(secureItem);
        }

        syncItem = new CheckItem(Resources.getString(250));
        syncItem.setWidth(itemWidth);
        syncItem.pressed = settings.syncEnabled;
        addItem(syncItem);

        // Also inverted. This item is built and its state saved on OK in every case, but it is
        // added to the form only when Platform.supportsSecure() is true.
        warningsItem = new CheckItem(Resources.getString(255));
        warningsItem.setWidth(itemWidth);
        warningsItem.pressed = !settings.showWarnings;
        if (Platform.supportsSecure()) {
            addItem(warningsItem);
        }

        // The label gets the app name filled into its STRAPLINE placeholder.
        autoSyncItem = new CheckItem(StringUtil.format(Resources.getString(249), StringUtil.getAppName(), "STRAPLINE"));
        autoSyncItem.setWidth(itemWidth);
        autoSyncItem.pressed = settings.autoSync;
        addItem(autoSyncItem);

    }
}
