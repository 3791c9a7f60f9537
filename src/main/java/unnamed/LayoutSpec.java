package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Per-view spacing, background and scroll arrows (base of SeparatorItem). Sides are the Graphics
 * anchors LEFT, RIGHT, TOP and BOTTOM. Flag bit 1 draws a 1-px border. Also used alone as a
 * bounds holder.
 */
public class LayoutSpec {
    /** Set by the view when null. */
    public ConversationView form;
    public int flags;
    public Rect bounds = new Rect();
    /** Arrow bar and submenu arrow size. */
    public static int thickness = 4;

    public LayoutSpec(ConversationView form) {
        this(form, 0);
    }

    public LayoutSpec(ConversationView form, int flags) {
        this.form = form;
        this.flags = flags;
    }

    public int getAdjustedSpacing(int side) {
        return ConversationView.getPadding() + ((flags & 1) != 0 ? 1 : 0);
    }

    /** The view's width without its row inset. */
    public int getWidth() {
        if (form == null) {
            return 0;
        }
        return form.getContentWidth() + 2 * getLeftPadding() + form.scrollBar.getWidth();
    }

    public int getLeftPadding() {
        return getAdjustedSpacing(Graphics.LEFT);
    }

    /** The view's height without top and bottom spacing. */
    public int getContentHeight() {
        return form == null ? 0 : form.getViewportHeight();
    }

    public void drawBackground(GraphicsWrapper g, Rect bounds) {
        if ((flags & 1) != 0) {
            g.setColor(0xAAAAAA);
            g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        }
    }

    public void drawSeparators(GraphicsWrapper g, int scrollY, int percentShown) {
    }
}
