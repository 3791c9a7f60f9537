/*
 * Shows one screen at a time, chosen by a slot index into the app's screens vector, and routes all
 * painting and input through it. showPanel switches slots and pushes the previous one onto a
 * bounded history that goBack pops. Each paint draws, in order, the title bar, the body, any soft
 * menu, the soft keys, the open menu and the dialog overlay, going through an offscreen image when
 * the canvas is not double-buffered. Keys and taps reach soft keys first, then the dialog, the
 * open menu and the screen. The overlay and lock flags are static, so every panel shares them.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one canvas: shows the screen of one slot of App.screens with its title bar, soft keys,
 * open menus and dialog overlay, and passes keys and taps to it.
 */
public class ViewPanel extends Canvas {
    /**
     * Painted last, over everything; while set, keys go to the screen's dispatchKey and taps
     * outside the soft bar are dropped.
     */
    private static GraphicsWrapper overlay;
    private static boolean locked;
    private static boolean dialogOpen;
    /**
     * Built on first use; index 0 stays null so getItem(0) yields no command.
     */
    private static Command[] commands;

    public long lastShown;

    /**
     * -1 means nothing shown yet: current() returns null and paint fills the canvas white.
     */
    private int shown = -1;
    /**
     * Integer slots, newest last, capped at 32 by dropping the oldest.
     */
    private final Vector history = new Vector();
    /**
     * Commands this panel added in attach, kept so clearCommands can take them off again.
     */
    private final Vector added = new Vector();
    private Timer progress;
    /**
     * Dot phase 0, 1 or 2, advanced by the progress timer and passed to drawDialog.
     */
    private int step;
    private Image buffer;

    /** The dialog shown over the current screen, or null. */
    public static GraphicsWrapper focused() {
        return overlay;
    }

    public static void setOverlay(GraphicsWrapper dialog) {
        overlay = dialog;
        // The repaint is skipped when there is no app or it has no panel yet.
        App app = GraphicsWrapper.getSurface();
        if (app != null && app.panel != null) {
            app.panel.repaint();
        }
    }

    /** Keys and taps are ignored while locked. */
    public static void setLocked(boolean lock) {
        locked = lock;
    }

    public static void setDialogOpen(boolean open) {
        dialogOpen = open;
    }

    public static LayoutSpec createLayout(int type) {
        // The layout has no view; the type becomes its flags, so bit 1 adds the 1-px border.
        LayoutSpec spec = new SeparatorItem(null);
        spec.flags = type;
        return spec;
    }

    /**
     * Soft-key commands: 1 OK (back), 2 Cancel, 3 OK (save), 4 Select, 5 Back, 6 Sign in.
     */
    public static synchronized Command getItem(int i) {
        if (commands == null) {
            commands = new Command[] {
                null,
                new Command(Strings.OK, Command.OK, 1),
                new Command(Strings.cancelLabel, Command.CANCEL, 1),
                new Command(Strings.OK, Command.OK, 1),
                new Command(Strings.actionLabel, Command.ITEM, 1),
                new Command(Strings.BACK, Command.BACK, 1),
                new Command(LoginForm.SIGN_IN_NEW, Command.OK, 1)
            };
        }
        // Out-of-range indexes and 0 give null.
        return i > 0 && i < commands.length ? commands[i] : null;
    }

    private CommandScreen current() {
        return shown < 0 ? null : getPanel(shown);
    }

    /**
     * Gives s the default right command when it has neither one nor a right menu, and a fresh app
     * menu when it has no left command.
     */
    public void attach(CommandScreen s) {
        // A screen with neither a right command nor a right menu gets OK.
        if (s.rightCommand == null && s.rightMenu == null) {
            s.rightCommand = getItem(1);
        }
        if (s.leftCommand == null) {
            CommandScreen home = getPanel(0);
            // The menu is built from the screen's right menu, listens through the home screen in
            // slot 0 when it exists and otherwise the screen itself, and opens on the left side.
            s.setLeftMenu(new ItemMenu(s, s.buildMenu(s.rightMenu, CommandScreen.commandTarget, false),
                    getWidth(), getAvailableHeight(), home != null ? home : s, true, this));
        }
        // With native commands, the previous screen's commands are removed before this screen's
        // are added, and its listener handles them.
        if (AppSettings.useNativeCommands) {
            clearCommands();
            if (s.leftCommand != null) {
                addCommand(s.leftCommand);
                added.addElement(s.leftCommand);
            }
            if (s.rightCommand != null) {
                addCommand(s.rightCommand);
                added.addElement(s.rightCommand);
            }
            setCommandListener(s.listener);
        }
    }

    /** Removes the lcdui commands of the current screen. */
    public void clearCommands() {
        for (int i = 0; i < added.size(); i++) {
            removeCommand((Command) added.elementAt(i));
        }
        added.removeAllElements();
        // The current screen's own commands are removed too, even if another panel instance added
        // them.
        CommandScreen s = current();
        if (s != null) {
            if (s.leftCommand != null) {
                removeCommand(s.leftCommand);
            }
            if (s.rightCommand != null) {
                removeCommand(s.rightCommand);
            }
        }
    }

    /** Steps the dialog dots 0..2 every 300 ms. */
    public synchronized void startProgress(CommandScreen s) {
        // Any earlier timer is cancelled first, so only one timer ever advances step.
        stopProgress();
        step = 0;
        progress = new Timer();
        progress.schedule(new TimerTask() {
            public void run() {
                // Runs on the timer thread: 0→1→2→0 every 300 ms, then repaints.
                step = (step + 1) % 3;
                repaint();
            }
        }, 300, 300);
    }

    public synchronized void stopProgress() {
        if (progress != null) {
            progress.cancel();
            progress = null;
        }
    }

    public void invalidateLayout() {
        CommandScreen s = current();
        if (s != null) {
            s.refreshLayout();
        }
        repaint();
    }

    /** Drops the offscreen buffer (only kept when the canvas is not double-buffered). */
    public void releaseCache() {
        buffer = null;
    }

    /** Height below the title bar and above the soft bar. */
    public int getAvailableHeight() {
        return getHeight() - ConversationView.getTitleBarHeight() - ConversationView.getSoftKeysHeight();
    }

    /** Height above the soft bar. */
    public int getViewHeight() {
        return getHeight() - ConversationView.getSoftKeysHeight();
    }

    /** Opens the current screen's right menu, or closes its open menu. */
    public void setMenuOpen(boolean open) {
        CommandScreen s = current();
        if (s == null) {
            return;
        }
        if (open && s.rightMenu != null) {
            // The menu is refreshed and brought back to its top with no submenu before it is
            // shown.
            s.updateMenus();
            s.rightMenu.restore();
            s.openMenu = s.rightMenu;
        } else {
            // Also reached when asked to open a screen that has no right menu.
            s.closeCurrent();
        }
        repaint();
    }

    public void show() {
        GraphicsWrapper.getSurface().getDisplay().setCurrent(this);
    }

    // ---- navigation

    public CommandScreen getPanel(int slot) {
        Vector v = GraphicsWrapper.getSurface().screens;
        return v != null && slot >= 0 && slot < v.size() ? (CommandScreen) v.elementAt(slot) : null;
    }

    public void showPanel(int slot) {
        show(slot, true);
    }

    private void show(int slot, boolean push) {
        CommandScreen s = getPanel(slot);
        if (s == null) {
            return;
        }
        CommandScreen old = current();
        // Only a real change of slot is pushed; goBack passes false, so returning never pushes the
        // slot it leaves.
        if (push && shown >= 0 && shown != slot) {
            history.addElement(new Integer(shown));
            if (history.size() > 32) {
                history.removeElementAt(0);
            }
        }
        // The old screen loses its open menu and is told it closed before the switch.
        if (old != null && old != s) {
            old.closeCurrent();
            old.onClose();
        }
        shown = slot;
        lastShown = System.currentTimeMillis();
        attach(s);
        int th = CommandScreen.getTitleHeight(s.title);
        // For example, a height of 320 with a 20-px title and 30-px soft bar gives a body at y 20
        // that is 270 px tall.
        s.setPosition(th, getHeight() - th - ConversationView.getSoftKeysHeight());
        s.refreshLayout();
        repaint();
    }

    /** The shown slot. */
    public int getScreenState() {
        return shown;
    }

    /** Shows the slot shown before the current one. */
    public void goBack() {
        int n = history.size();
        if (n > 0) {
            int slot = ((Integer) history.elementAt(n - 1)).intValue();
            history.removeElementAt(n - 1);
            // The popped slot is shown without a push, so repeated goBack walks further back.
            show(slot, false);
        }
    }

    /** Opens the home list. */
    public void focus() {
        ScreenRegistry.forPanel(this).openScreen(ChildSearch.getRoot());
    }

    /** Repeats the current screen's last request, if it makes any. */
    public void refresh() {
        CommandScreen s = current();
        // Screens that make requests repeat their last one; the rest are just repainted.
        if (s instanceof ResponseListener) {
            DataStream.resend((ResponseListener) s);
        } else {
            repaint();
        }
    }

    public void flush() {
        CacheStore.flushAll();
    }

    /** Shows the results list loaded with the go-to label's query. */
    public void openPanel(String label, int kind) {
        showPanel(7);
        ((ThreadList) getPanel(7)).load("s=q&q=" + DataStream.encode(TabKinds.queryFor(label)) + "&st=0", label);
    }

    /** Shows the results list loaded with a search. */
    public void request(String query, String prefix, int start, String title, Object unused) {
        showPanel(7);
        ((ThreadList) getPanel(7)).load(prefix + DataStream.encode(query) + "&st=" + start, title);
    }

    // ---- drawing and input

    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        Graphics target = g;
        if (!isDoubleBuffered()) {
            // The buffer is made again whenever the canvas size changes, then copied to the screen
            // in one draw.
            if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
                buffer = Image.createImage(w, h);
            }
            target = buffer.getGraphics();
        }
        GraphicsWrapper gw = new GraphicsWrapper(target);
        CommandScreen s = current();
        if (s == null) {
            gw.setColor(0xFFFFFF);
            gw.fillRect(0, 0, w, h);
        } else {
            paintScreen(gw, s, w, h);
        }
        if (target != g) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintScreen(GraphicsWrapper gw, CommandScreen s, int w, int h) {
        int th = CommandScreen.getTitleHeight(s.title);
        int sk = ConversationView.getSoftKeysHeight();
        // Repeated on every paint so the body follows size changes and titles of a different
        // height.
        s.setPosition(th, h - th - sk);
        if (th > 0) {
            gw.setColor(s.colorLight);
            gw.fillRect(0, 0, w, th);
            gw.setFont(FontSet.getBoldFont());
            gw.setColor(0);
            s.paintTitle(gw, 0, 0, w, th);
        }
        s.paintBody(gw);
        // Each part may narrow the clip, so it is reset to the whole canvas before the next part.
        gw.setClip(0, 0, w, h);
        if (s.softMenuHeight > 0) {
            s.onPaint(gw, 0, h - sk - s.softMenuHeight, w, s.softMenuHeight);
            gw.setClip(0, 0, w, h);
        }
        if (sk > 0) {
            // a left key with neither menu nor command gets the app menu when pressed
            String left = s.leftCommand != null && s.leftMenu == null ? s.leftCommand.getLabel()
                    : (s.leftMenu != null || overlay == null ? s.getDefaultTitle() : null);
            // A right menu shows the default title; otherwise the right command's label, or no
            // label.
            String right = s.rightMenu != null ? s.getDefaultTitle()
                    : (s.rightCommand != null ? s.rightCommand.getLabel() : null);
            s.paintSoftKeys(gw, 0, h - sk, w, sk, left, right);
            gw.setClip(0, 0, w, h);
        }
        // The open menu is drawn after the soft keys so it can cover them, and the dialog after
        // it.
        ItemMenu menu = s.openMenu;
        if (menu != null) {
            menu.paintBody(gw);
            gw.setClip(0, 0, w, h);
        }
        GraphicsWrapper dialog = overlay;
        if (dialog != null) {
            dialog.drawDialog(gw, step);
        }
    }

    public void keyPressed(int k) {
        if (locked) {
            return;
        }
        int a;
        try {
            // Codes that are not keys throw here, and these are treated as having no game action.
            a = getGameAction(k);
        } catch (IllegalArgumentException e) {
            a = 0;
        }
        CommandScreen s = current();
        if (s == null) {
            return;
        }
        try {
            // A negative code with no game action is a soft key, such as -6 on the left or -7 on
            // the right.
            if (k < 0 && a == 0) {
                softKey(s, k);
            } else if (focused() != null) {
                s.dispatchKey(k);
            } else if (s.openMenu != null) {
                // With a menu open, a printable key goes first to the screen's dispatchKey; the
                // menu gets it only when the key is not printable or dispatchKey returns false.
                if (!(StringUtil.isPrintable(k) && s.dispatchKey(k))) {
                    ItemMenu menu = s.openMenu;
                    if (menu != null) {
                        menu.handleKeyPress(k, a);
                    }
                }
            } else if (!s.handleKeyPress(k, a)) {
                // An unused FIRE becomes the Select command (getItem(4)) on the screen's listener.
                if (a == FIRE && s.listener != null) {
                    s.listener.commandAction(getItem(4), this);
                } else if (StringUtil.isPrintable(k)) {
                    s.dispatchKey(k);
                }
            }
        } catch (OutOfMemoryError e) {
            StringUtil.showAlert(GraphicsWrapper.getSurface());
        } catch (RuntimeException e) {
            StringUtil.logError(GraphicsWrapper.getSurface(), StringUtil.logTag, e);
        }
        repaint();
    }

    /** Without a dialog, a left key with neither menu nor command gets the app menu first. */
    private void softKey(CommandScreen s, int k) {
        // The menu is created by attach just before the key is handled, so the first press already
        // opens it.
        if (focused() == null && k == -6 && s.leftMenu == null && s.leftCommand == null) {
            attach(s);
        }
        s.handleSoftKey(k);
    }

    /** Soft bar halves act as the soft keys; otherwise the tap goes to the open menu or screen. */
    public void pointerPressed(int x, int y) {
        if (locked) {
            return;
        }
        CommandScreen s = current();
        if (s == null) {
            return;
        }
        try {
            int sk = ConversationView.getSoftKeysHeight();
            if (sk > 0 && y >= getHeight() - sk) {
                // The left half of the soft bar is the left key: with a width of 240, a tap at x
                // 130 acts as -7.
                softKey(s, x < getWidth() / 2 ? -6 : -7);
            } else if (focused() == null) {
                ItemMenu menu = s.openMenu;
                if (menu != null) {
                    menu.scrollTo(x, y);
                } else {
                    s.scrollTo(x, y);
                }
            }
        } catch (OutOfMemoryError e) {
            StringUtil.showAlert(GraphicsWrapper.getSurface());
        } catch (RuntimeException e) {
            StringUtil.logError(GraphicsWrapper.getSurface(), StringUtil.logTag, e);
        }
        repaint();
    }
}
