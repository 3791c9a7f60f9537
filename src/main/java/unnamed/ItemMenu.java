package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Popup list of MenuItems drawn above the soft bar, at the left or right edge. An item whose
 * submenu is set opens that submenu beside its entry; the listener (a CommandScreen)
 * gets onCommand for the chosen entry.
 */
public class ItemMenu extends ConversationView {
    private final ConversationView owner;
    private final boolean leftSide;
    private ItemMenu sub;
    private ItemMenu parentMenu;
    private int menuX, menuY, menuW, menuH;

    public ItemMenu(ConversationView owner, Vector items, int maxW, int maxH, CommandScreen listener,
            boolean leftSide, ViewPanel panel) {
        super(panel, maxW, maxH);
        this.owner = owner;
        this.listener = listener;
        this.leftSide = leftSide;
        backgroundColor = 0xFFFFFF;
        setItems(items, maxW, maxH);
    }

    /** Replaces the entries; the menu is as wide as the widest entry and as tall as all, capped. */
    public void setItems(Vector list, int maxW, int maxH) {
        reset();
        int extra = 2 * layoutSpec.getLeftPadding() + scrollBar.getWidth();
        int w = 0;
        for (int i = 0; i < list.size(); i++) {
            MenuItem m = (MenuItem) list.elementAt(i);
            // text between 5-px margins, then room for the shortcut glyph or arrow
            int mw = m.font.stringWidth(m.text == null ? "" : m.text) + 28;
            if (m.accessory != null) {
                mw += m.accessory.getImageWidth() + 5;
            }
            w = Math.max(w, mw);
        }
        w = Math.max(0, Math.min(w, maxW - extra - 2));
        int h = layoutSpec.getAdjustedSpacing(Graphics.TOP) + layoutSpec.getAdjustedSpacing(Graphics.BOTTOM);
        for (int i = 0; i < list.size(); i++) {
            MenuItem m = (MenuItem) list.elementAt(i);
            m.setWidth(w);
            addItem(m);
            if (m.visible) {
                h += m.getPreferredHeight();
            }
        }
        menuW = w + extra;
        menuH = Math.min(h, maxH - 2);
        setBounds(panel, menuW, menuH);
        refreshLayout();
    }

    /** Back to the top with the first enabled entry focused and no submenu open. */
    public void restore() {
        closeSub();
        Vector v = items;
        reset();
        for (int i = 0; i < v.size(); i++) {
            addItem((Element) v.elementAt(i));
        }
        refreshLayout();
    }

    /**
     * UP/DOWN move; FIRE or RIGHT on a submenu entry opens it; FIRE on an enabled entry closes
     * the whole chain and reports it to the listener; LEFT closes one level. Keys go to the
     * deepest open submenu.
     */
    public boolean handleKeyPress(int k, int a) {
        if (sub != null) {
            return sub.handleKeyPress(k, a);
        }
        Element e = getSelectedItem();
        MenuItem m = e instanceof MenuItem ? (MenuItem) e : null;
        boolean fire = a == Canvas.FIRE || AppSettings.instance().matches(panel, k);
        if (m != null && m.submenu != null && m.enabled && (fire || a == Canvas.RIGHT)) {
            sub = m.submenu;
            sub.parentMenu = this;
            sub.restore();
            return true;
        }
        if (fire) {
            if (m != null && m.enabled) {
                closeChain();
                if (listener != null) {
                    ((CommandScreen) listener).onCommand(this, m);
                }
            }
            return true;
        }
        if (a == Canvas.LEFT) {
            if (parentMenu != null) {
                parentMenu.closeSub();
            } else {
                onClose();
            }
            return true;
        }
        return super.handleKeyPress(k, a);
    }

    /** Closes this menu and its submenus. */
    public void onClose() {
        closeSub();
        if (owner != null) {
            owner.openMenu = null;
        }
    }

    /** A framed popup, then the open submenu over it. */
    public void paintBody(GraphicsWrapper g) {
        place();
        g.setColor(0x656565);
        g.drawRect(menuX - 1, menuY - 1, menuW + 1, menuH + 1);
        g.translate(menuX, 0);
        super.paintBody(g);
        g.translate(-menuX, 0);
        if (sub != null) {
            sub.paintBody(g);
        }
    }

    /** A tap (canvas coordinates): an entry is focused and fired; outside the menu closes it. */
    public void scrollTo(int x, int y) {
        if (sub != null) {
            sub.scrollTo(x, y);
        } else if (x < menuX || x >= menuX + menuW || y < menuY || y >= menuY + menuH) {
            closeChain();
        } else {
            super.scrollTo(x - menuX, y - menuY);
        }
    }

    public void onItemAction(Element e, int x, int y) {
        handleKeyPress(0, Canvas.FIRE);
    }

    private void closeSub() {
        if (sub != null) {
            sub.closeSub();
            sub.parentMenu = null;
            sub = null;
        }
    }

    private void closeChain() {
        ItemMenu root = this;
        while (root.parentMenu != null) {
            root = root.parentMenu;
        }
        root.onClose();
    }

    /** A menu sits on the soft bar at its side; a submenu beside its parent's focused entry. */
    private void place() {
        int pw = panel.getWidth();
        int bottom = panel.getHeight() - getSoftKeysHeight() - 1;
        ItemMenu p = parentMenu;
        if (p == null) {
            menuX = leftSide ? 1 : pw - menuW - 1;
            menuY = bottom - menuH;
        } else {
            Element f = p.getSelectedItem();
            int y = p.menuY + (f == null ? 0 : p.layoutSpec.getAdjustedSpacing(Graphics.TOP) + f.top - p.getViewportTop());
            menuY = Math.min(y, bottom - menuH);
            menuX = p.leftSide ? p.menuX + p.menuW - 2 * LayoutSpec.thickness : p.menuX - menuW + 2 * LayoutSpec.thickness;
            menuX = Math.min(menuX, pw - menuW - 1);
        }
        menuX = Math.max(1, menuX);
        menuY = Math.max(1, menuY);
        setPosition(menuY, menuH);
    }
}
