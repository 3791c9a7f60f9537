/*
 * Entry point of the mail client: on first start it loads settings, the cache and any saved login,
 * then builds the single ViewPanel and fills the numbered screen slots that the panel shows by
 * index. It also assembles the root soft-key menu and shows the login form when no email is
 * stored. Shutdown lets the current screen save its state before the cache stops, and the
 * remaining methods give other screens access to host, display and link flags.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class and the application object: the one canvas, the screen slots and the unread
 * flag of the inbox.
 */
public final class App extends MIDlet {
    public ViewPanel panel;
    public Vector screens;
    public boolean unread;

    /**
     * Builds everything on the first call; a later call (after a pause) only shows the panel again.
     */
    protected void startApp() {
        // A non-null panel means the first start already ran, so resuming must not rebuild the
        // screens.
        if (panel != null) {
            panel.show();
            return;
        }
        // The surface is set first because screen constructors, such as ComposeForm's fields, call
        // GraphicsWrapper.getSurface().
        GraphicsWrapper.setSurface(this);
        SettingsForm.setSettings(Resources.getStore());
        new CacheStore("scr", 2) {};
        CacheStore.start();
        if (SettingsForm.isSaveLogin()) {
            LoginForm.loadCredentials(false);
        }
        panel = new ViewPanel();
        screens = new Vector();
        // setElementAt needs index < size, so the vector is grown to 14; slots 3, 8 and 11 stay
        // null.
        screens.setSize(14);
        Resources.homeLabel = Strings.MAIN;

        ThreadList home = new ThreadList(ChildSearch.getRoot(), Strings.MAIN, "s=q&q=in%3Ainbox&st=0");
        screens.setElementAt(home, 0);
        screens.setElementAt(new ComposeForm(), 1);
        screens.setElementAt(new ContactSearchScreen(), 2);
        // Slot 4 holds the same inbox list object as slot 0.
        screens.setElementAt(home, 4);
        screens.setElementAt(new LoginForm(), 5);
        screens.setElementAt(new MessageList(), 6);
        screens.setElementAt(new ThreadList("results", Strings.MAIL, ""), 7);
        screens.setElementAt(new MessageBodyScreen(), 9);
        screens.setElementAt(new AttachmentsForm(), 10);
        screens.setElementAt(new SettingsForm(), 12);
        screens.setElementAt(new ContactDetails(), 13);

        // The root menu holds Main, Save, Mail and More, then one entry per tab label, in that
        // order.
        Vector entries = new Vector();
        entries.addElement(CommandScreen.createCommand(Strings.MAIN));
        entries.addElement(new MenuItem(Strings.SAVE));
        entries.addElement(new MenuItem(Strings.MAIL));
        entries.addElement(new MenuItem(Strings.MORE));
        Vector labels = TabKinds.getLabels();
        for (int i = 0; i < labels.size(); ++i) {
            entries.addElement(new MenuItem((String) labels.elementAt(i)));
        }
        CommandScreen.commandTarget = new ItemMenu(home, entries, panel.getWidth(), panel.getAvailableHeight(), home, true, panel);

        panel.show();
        panel.setFullScreenMode(true);
        // With no stored email the login form opens first, otherwise the home list takes focus.
        if (StringUtil.isBlank(LoginForm.getEmail())) {
            LoginForm.showForm(null);
        } else {
            panel.focus();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // leaving the program leaves the current screen too (compose keeps its draft)
        if (panel != null) {
            // Closing the current screen lets ComposeForm save a non-empty form as the draft
            // before the cache shuts down.
            panel.getPanel(panel.getScreenState()).onClose();
        }
        CacheStore.shutdown();
    }

    /**
     * Short application name: MIDlet-Name, else string 41.
     */
    public String getShortName() {
        String name = getAppProperty("MIDlet-Name");
        return StringUtil.isBlank(name) ? Resources.getString(41) : name;
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public boolean hasUnread() {
        return unread;
    }

    public void openSettings() {
        // A fresh SettingsForm replaces the old one so it shows the current values.
        screens.setElementAt(new SettingsForm(), 12);
        panel.showPanel(12);
    }

    /**
     * host[:port] of the mail server address.
     */
    public String getHost() {
        String server = Message.getServer();
        int start = server.indexOf("://");
        if (start != -1) {
            server = server.substring(start + 3);
        }
        int end = server.indexOf('/');
        if (end != -1) {
            server = server.substring(0, end);
        }
        return server;
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    public boolean isWebEnabled() {
        return Resources.getFlag("Web-Links", true);
    }

    public boolean isPhoneEnabled() {
        return Resources.getFlag("Phone-Links", true);
    }
}
