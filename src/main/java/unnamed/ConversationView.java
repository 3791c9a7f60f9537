package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Scrolling item container with focus, soft-key commands and menus; base of CommandScreen and
 * ItemMenu. Items are laid out in rows from content y 0 (flags 4 joins the row before); the
 * viewport shows the content from scroll y down, between the top and bottom spacing of the
 * layout spec. Geometry passed to scrollTo is relative to the view's top-left corner.
 */
public class ConversationView {
    public ViewPanel panel;
    public Vector items = new Vector();
    public int focusIndex = -1;
    /** The open menu. */
    public ItemMenu openMenu;
    public Command leftCommand, rightCommand;
    /** Soft-key menus. */
    public ItemMenu leftMenu, rightMenu;
    public CommandListener listener;
    public LayoutSpec layoutSpec = new LayoutSpec(this, 0);
    /** Thumb in top/height, bar width in width. */
    public Element scrollBar = new Element(LayoutSpec.thickness + 2, 0);
    public Font2 font = FontSet.getPlainFont();
    public int backgroundColor = 0xFFFFFF;
    public boolean drawBackground;
    /** UP/DOWN scroll by item height when no selectable item lies that way. */
    public boolean scrollable;
    /** Vertical space between rows. */
    public int gap;
    public int mode;
    public int contentWidth;
    /** Strip below the viewport. */
    public int softMenuHeight = getSoftKeysHeight();

    private static final int ROW_GAP = 4;

    private int viewTop;
    private int viewWidth;
    private int viewHeight;
    private int margin;
    private int scrollY;
    private int itemHeight;
    private int totalHeight;
    private boolean barShown;
    private boolean dirty = true;
    private boolean taken;
    private int laidOut;
    private int[] rowX = new int[0];
    private int[] rowW = new int[0];
    private Vector joins = new Vector();

    public ConversationView(ViewPanel panel, int width, int height) {
        this.panel = panel;
        this.viewWidth = width;
        this.viewHeight = height;
        itemHeight = font.getHeight() * 2;
        computeWidth();
    }

    public static int getPadding() {
        return 2;
    }

    public static int getSoftKeysHeight() {
        return AppSettings.useNativeCommands ? 0 : FontSet.getBoldFont().getHeight() + 2 * getPadding() + 2;
    }

    /** Title bar height. */
    public static int getTitleBarHeight() {
        return FontSet.getBoldFont().getHeight() + 2 * getPadding();
    }

    // ---- geometry

    private LayoutSpec spec() {
        LayoutSpec s = layoutSpec;
        if (s.form == null) {
            s.form = this;
        }
        return s;
    }

    private void computeWidth() {
        contentWidth = viewWidth - 2 * (spec().getLeftPadding() + margin) - scrollBar.getWidth();
    }

    public void setBounds(ViewPanel p, int w, int h) {
        panel = p;
        viewWidth = w;
        viewHeight = h;
        dirty = true;
    }

    public void setHeight(int h) {
        viewHeight = h;
        dirty = true;
    }

    /** Places the view at canvas y top, h pixels high. */
    public void setPosition(int top, int h) {
        if (top != viewTop || h != viewHeight) {
            viewTop = top;
            viewHeight = h;
            dirty = true;
        }
    }

    /** Row inset on both sides. */
    public void setLayout(int margin) {
        this.margin = margin;
        dirty = true;
    }

    public void fitWidth(int w, int margin) {
        viewWidth = w;
        this.margin = margin;
        refreshLayout();
    }

    public int getContentWidth() {
        computeWidth();
        return contentWidth;
    }

    /** Scroll step. */
    public void setItemHeight(int h) {
        itemHeight = h;
    }

    public int getViewportHeight() {
        LayoutSpec s = spec();
        return Math.max(0, viewHeight - s.getAdjustedSpacing(Graphics.TOP) - s.getAdjustedSpacing(Graphics.BOTTOM));
    }

    /** The scroll y: content y shown at the top of the viewport. */
    public int getViewportTop() {
        return scrollY;
    }

    public int getPageHeight() {
        return getViewportHeight();
    }

    // ---- items

    public void addItem(Element e) {
        addItem(e, 0);
    }

    public void addItem(Element e, int flags) {
        items.addElement(e);
        if (flags == 4) {
            joins.addElement(e);
        }
        dirty = true;
    }

    public Element getItem(int i) {
        return (Element) items.elementAt(i);
    }

    public int getItemCount() {
        return items.size();
    }

    public Element getSelectedItem() {
        Vector v = items;
        int i = focusIndex;
        if (i >= 0 && i < v.size()) {
            Element e = (Element) v.elementAt(i);
            if (e.visible) {
                return e;
            }
        }
        return null;
    }

    /** Focuses e and scrolls it into view. */
    public void activate(Element e) {
        int i = items.indexOf(e);
        if (i >= 0) {
            focusIndex = i;
            ensureLayout();
            if (e.visible) {
                reveal(e, 0);
            }
        }
    }

    public void activate(ItemMenu m) {
        setRightMenu(m);
    }

    public void reset() {
        items = new Vector();
        joins = new Vector();
        focusIndex = -1;
        scrollY = 0;
        laidOut = 0;
        rowX = new int[0];
        rowW = new int[0];
        totalHeight = 0;
        barShown = false;
        dirty = true;
    }

    public void invalidateItems() {
        dirty = true;
    }

    private void ensureLayout() {
        if (dirty || laidOut != items.size()) {
            refreshLayout();
        }
    }

    /**
     * Lays out the visible items in rows: an item added with flags 4 joins the row before when its
     * preferred width fits; the last item of a row takes the rest of the width, and items are
     * centred in the row height. Then clamps the scroll, focuses the first selectable item when
     * none is focused, and keeps a focused item that moved out of sight in view.
     */
    public void refreshLayout() {
        computeWidth();
        Vector v = items;
        int n = v.size();
        int[] xs = new int[n];
        int[] ws = new int[n];
        int y = 0;
        int total = 0;
        int i = 0;
        while (i < n) {
            Element e = (Element) v.elementAt(i);
            if (!e.visible) {
                i++;
                continue;
            }
            int x = 0;
            int rowH = 0;
            int last = i;
            int j = i;
            while (true) {
                Element r = (Element) v.elementAt(j);
                xs[j] = x;
                ws[j] = r.getPreferredWidth();
                rowH = Math.max(rowH, r.getPreferredHeight());
                last = j;
                x += ws[j] + ROW_GAP;
                int k = j + 1;
                while (k < n && !((Element) v.elementAt(k)).visible) {
                    k++;
                }
                if (k >= n || !joins.contains(v.elementAt(k))
                        || x + ((Element) v.elementAt(k)).getPreferredWidth() > contentWidth) {
                    break;
                }
                j = k;
            }
            ws[last] = contentWidth - xs[last];
            for (j = i; j <= last; j++) {
                Element r = (Element) v.elementAt(j);
                if (r.visible) {
                    r.top = y + (rowH - r.getPreferredHeight()) / 2;
                }
            }
            total = y + rowH;
            y = total + gap;
            i = last + 1;
        }
        rowX = xs;
        rowW = ws;
        totalHeight = total;
        laidOut = n;
        dirty = false;

        Element f = getSelectedItem();
        if (f == null) {
            focusIndex = nextSelectable(-1, 1);
        }
        updateScrollBar();
        if (f != null && f == getSelectedItem() && !intersects(f)) {
            reveal(f, 0);
        }
    }

    /** Clamps the scroll and sets the thumb; the bar shows when the content is taller. */
    public void updateScrollBar() {
        int vh = getViewportHeight();
        barShown = totalHeight > vh;
        int max = Math.max(0, totalHeight - vh);
        if (scrollY > max) {
            scrollY = max;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        if (barShown && max > 0) {
            scrollBar.height = Math.max(LayoutSpec.thickness, vh * vh / totalHeight);
            scrollBar.top = (vh - scrollBar.height) * scrollY / max;
        } else {
            scrollBar.height = 0;
            scrollBar.top = 0;
        }
    }

    public boolean hasScrollBar() {
        return barShown;
    }

    /** True when the top edge of s.bounds lies in the viewport. */
    public boolean isVisible(LayoutSpec s) {
        int y = s.bounds.y;
        return y >= scrollY && y <= scrollY + getViewportHeight();
    }

    /** True when the bottom edge of s.bounds lies in the viewport. */
    public boolean isActive(LayoutSpec s) {
        int y = s.bounds.y + s.bounds.height;
        return y >= scrollY && y <= scrollY + getViewportHeight();
    }

    /** The index of item i among the visible items. */
    public int toLinkIndex(int i) {
        if (i < 0) {
            return -1;
        }
        Vector v = items;
        int n = 0;
        for (int j = 0; j < i && j < v.size(); j++) {
            if (((Element) v.elementAt(j)).visible) {
                n++;
            }
        }
        return n;
    }

    /**
     * True when UP leaves visible item i: its top is in view, and the view can scroll up or a
     * selectable item lies before it. While the item reaches above the viewport, UP scrolls
     * within it and its links are still reachable (RichTextList).
     */
    public boolean hasEarlier(int i) {
        return !reachesPast(i, -1) && (scrollY > 0 || hasSelectable(i, -1));
    }

    /** True when DOWN leaves visible item i; as hasEarlier, downwards. */
    public boolean hasLater(int i) {
        ensureLayout();
        return !reachesPast(i, 1) && (scrollY < totalHeight - getViewportHeight() || hasSelectable(i, 1));
    }

    /** True when visible item i reaches past the viewport in direction dir. */
    private boolean reachesPast(int visibleIndex, int dir) {
        Vector v = items;
        int n = 0;
        for (int j = 0; j < v.size(); j++) {
            Element e = (Element) v.elementAt(j);
            if (e.visible && n++ == visibleIndex) {
                return dir < 0 ? e.top < scrollY : e.top + e.getPreferredHeight() > scrollY + getViewportHeight();
            }
        }
        return false;
    }

    private boolean hasSelectable(int visibleIndex, int dir) {
        Vector v = items;
        int n = 0;
        for (int j = 0; j < v.size(); j++) {
            Element e = (Element) v.elementAt(j);
            if (e.visible) {
                if (e.isSelectable() && (dir < 0 ? n < visibleIndex : n > visibleIndex)) {
                    return true;
                }
                n++;
            }
        }
        return false;
    }

    /** The item texts, one per line. */
    public String getContent() {
        StringBuffer sb = new StringBuffer();
        Vector v = items;
        for (int i = 0; i < v.size(); i++) {
            Element e = (Element) v.elementAt(i);
            String t = e instanceof RichTextList ? ((RichTextList) e).getTextPreview(Integer.MAX_VALUE) : e.text;
            if (t != null && t.length() > 0) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(t);
            }
        }
        return sb.toString();
    }

    // ---- menus

    public void setLeftMenu(ItemMenu m) {
        if (openMenu != null && openMenu == leftMenu && m != leftMenu) {
            openMenu.onClose();
            openMenu = null;
        }
        leftMenu = m;
    }

    public void setRightMenu(ItemMenu m) {
        if (openMenu != null && openMenu == rightMenu && m != rightMenu) {
            openMenu.onClose();
            openMenu = null;
        }
        rightMenu = m;
    }

    public ConversationView getMenuOwner() {
        return this;
    }

    public boolean hasOpenMenu() {
        return openMenu != null;
    }

    /** Called before a menu of this view opens. */
    public void updateMenus() {
    }

    public void onClose() {
    }

    // ---- input

    /** True when anything happened, always when an item is focused. */
    public boolean handleKeyPress(int k, int a) {
        ensureLayout();
        Element e = getSelectedItem();
        int f = focusIndex;
        int y = scrollY;
        taken = false;
        handleElementKey(e, k, a);
        // other than the arrows and select, a key counts only when the item took it, so it can be
        // a shortcut
        boolean nav = a == Canvas.UP || a == Canvas.DOWN || a == Canvas.LEFT || a == Canvas.RIGHT || a == Canvas.FIRE;
        return (e != null && (nav || taken)) || f != focusIndex || y != scrollY;
    }

    /**
     * The focused item gets the key first; if it does not take it, UP/DOWN move the focus to the
     * previous/next selectable visible item and LEFT/RIGHT scroll a page.
     */
    public void handleElementKey(Element e, int k, int a) {
        if (e != null && e.handleKey(k, a)) {
            taken = true;
            return;
        }
        if (a == Canvas.UP || a == Canvas.DOWN) {
            moveFocus(a == Canvas.UP ? -1 : 1);
        } else if (a == Canvas.LEFT || a == Canvas.RIGHT) {
            page(a == Canvas.LEFT ? -1 : 1);
        }
    }

    /**
     * A soft key: with a menu open it closes it; otherwise that side's menu opens, or its command
     * goes to the listener. -6 is the left key, -7 the right one.
     */
    public void handleSoftKey(int k) {
        if (openMenu != null) {
            openMenu.onClose();
            openMenu = null;
            return;
        }
        ItemMenu m = k == -6 ? leftMenu : (k == -7 ? rightMenu : null);
        Command c = k == -6 ? leftCommand : (k == -7 ? rightCommand : null);
        if (m != null) {
            updateMenus();
            m.restore();
            openMenu = m;
        } else if (c != null && listener != null) {
            listener.commandAction(c, panel);
        }
    }

    /** A tap at x, y relative to the view: focuses and activates the selectable item there. */
    public void scrollTo(int x, int y) {
        ensureLayout();
        int top = spec().getAdjustedSpacing(Graphics.TOP);
        if (y < top || y >= top + getViewportHeight()) {
            return;
        }
        int cx = x - spec().getLeftPadding() - margin;
        int cy = y - top + scrollY;
        Vector v = items;
        int[] xs = rowX;
        int[] ws = rowW;
        int n = Math.min(laidOut, Math.min(v.size(), xs.length));
        for (int i = 0; i < n; i++) {
            Element e = (Element) v.elementAt(i);
            if (e.visible && e.isSelectable() && cy >= e.top && cy < e.top + e.getPreferredHeight()
                    && cx >= xs[i] && cx < xs[i] + ws[i]) {
                Element previous = getSelectedItem();
                activate(e);
                if (!e.onPointerClick(cx, cy)) {
                    e.onActivate(previous);
                    onItemAction(e, cx, cy);
                }
                return;
            }
        }
    }

    /** Hook: a tap on e that the item did not use. */
    public void onItemAction(Element e, int x, int y) {
    }

    /** Event 6: an item changed its size. */
    public void touchItem(int event, Element e) {
        if (event == 6) {
            refreshLayout();
            if (panel != null) {
                panel.repaint();
            }
        }
    }

    public boolean isBusy() {
        return ViewPanel.focused() != null;
    }

    private int step() {
        return itemHeight > 0 ? itemHeight : font.getHeight();
    }

    private void scrollBy(int d) {
        scrollY += d;
        updateScrollBar();
    }

    private boolean intersects(Element e) {
        return e.top + e.getPreferredHeight() > scrollY && e.top < scrollY + getViewportHeight();
    }

    /** The next visible selectable item from index i in direction dir, or -1. */
    private int nextSelectable(int i, int dir) {
        Vector v = items;
        for (i += dir; i >= 0 && i < v.size(); i += dir) {
            Element e = (Element) v.elementAt(i);
            if (e.visible && e.isSelectable()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scrolls e into view. An item taller than the viewport shows its bottom when reached going
     * up, else its top (unless the viewport is already inside it).
     */
    private void reveal(Element e, int dir) {
        int vh = getViewportHeight();
        int top = e.top;
        int bottom = top + e.getPreferredHeight();
        if (bottom - top > vh) {
            if (dir > 0) {
                scrollY = top;
            } else if (dir < 0) {
                scrollY = bottom - vh;
            } else if (top > scrollY || !intersects(e)) {
                scrollY = top;
            }
        } else if (top < scrollY) {
            scrollY = top;
        } else if (bottom > scrollY + vh) {
            scrollY = bottom - vh;
        }
        updateScrollBar();
    }

    /**
     * While the focused item reaches past the viewport in that direction, scrolls through it;
     * then focuses the next selectable item; with none, scrolls when scrollable.
     */
    private void moveFocus(int dir) {
        Element cur = getSelectedItem();
        if (cur != null && intersects(cur)) {
            int over = dir > 0 ? cur.top + cur.getPreferredHeight() - (scrollY + getViewportHeight())
                               : scrollY - cur.top;
            if (over > 0) {
                scrollBy(dir * Math.min(over, step()));
                return;
            }
        }
        int next = nextSelectable(focusIndex, dir);
        if (next >= 0) {
            focusIndex = next;
            Element e = getItem(next);
            reveal(e, dir);
            if (nextSelectable(next, dir) < 0) {
                // the last selectable item that way: also show what lies beyond it when it fits
                int vh = getViewportHeight();
                if (dir < 0 && e.top + e.getPreferredHeight() <= vh) {
                    scrollY = 0;
                } else if (dir > 0 && e.top >= totalHeight - vh) {
                    scrollY = totalHeight - vh;
                }
                updateScrollBar();
            }
        } else if (scrollable) {
            scrollBy(dir * step());
        }
    }

    /** Scrolls a page; a focused item left out of sight gives the focus to one on screen. */
    private void page(int dir) {
        scrollBy(dir * getPageHeight());
        Element cur = getSelectedItem();
        if (cur != null && intersects(cur)) {
            return;
        }
        Vector v = items;
        int found = -1;
        for (int i = 0; i < v.size(); i++) {
            Element e = (Element) v.elementAt(i);
            if (e.visible && e.isSelectable() && i < laidOut && intersects(e)) {
                found = i;
                if (dir > 0) {
                    break;
                }
            }
        }
        if (found >= 0) {
            focusIndex = found;
        }
    }

    // ---- painting

    /**
     * Fills the view, paints the visible items translated to the viewport and the scroll, then the
     * layout spec's separators and the scroll thumb.
     */
    public void paintBody(GraphicsWrapper g) {
        ensureLayout();
        LayoutSpec spec = spec();
        int vh = getViewportHeight();
        int oy = viewTop + spec.getAdjustedSpacing(Graphics.TOP);
        int left = spec.getLeftPadding() + margin;
        int sy = scrollY;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        g.clipRect(0, viewTop, viewWidth, viewHeight);
        g.setColor(backgroundColor);
        g.fillRect(0, viewTop, viewWidth, viewHeight);

        g.clipRect(0, oy, viewWidth, vh);
        g.translate(left, oy - sy);
        if (drawBackground) {
            Rect b = spec.bounds;
            b.x = -margin;
            b.y = sy;
            b.width = contentWidth + 2 * margin;
            b.height = vh;
            spec.drawBackground(g, b);
        }
        Element selected = getSelectedItem();
        Vector v = items;
        int[] xs = rowX;
        int[] ws = rowW;
        int n = Math.min(laidOut, Math.min(v.size(), xs.length));
        for (int i = 0; i < n; i++) {
            Element e = (Element) v.elementAt(i);
            if (e.visible) {
                int h = e.getPreferredHeight();
                if (e.top + h >= sy && e.top <= sy + vh) {
                    e.paint(g, xs[i], e.top, ws[i], h, selected);
                }
            }
        }
        g.translate(-left, sy - oy);

        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(0, viewTop, viewWidth, viewHeight);
        int shown = totalHeight <= vh ? 100 : (sy + vh) * 100 / totalHeight;
        g.translate(spec.getLeftPadding(), oy);
        spec.drawSeparators(g, sy, shown);
        g.translate(-spec.getLeftPadding(), -oy);
        if (barShown) {
            int bx = viewWidth - scrollBar.getWidth();
            g.setColor(0xE4E4E4);
            g.fillRect(bx, oy, scrollBar.getWidth(), vh);
            g.setColor(0x8FA8D8);
            g.fillRect(bx + 1, oy + scrollBar.top, scrollBar.getWidth() - 2, scrollBar.height);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
