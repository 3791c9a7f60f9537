/*
 * Draws a check box with a text label, which can be wrapped over several lines or followed by an
 * icon, and tracks the checked and pressed states. measure sizes the item from the font height
 * when it is built or given an icon. setWidth then wraps the label and replaces both the reported
 * width and the height. The fire key toggles pressed, setChecked sets checked and the text color,
 * and paint draws both states through drawInsetBox.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class CheckItem extends Element implements Selectable {
    /**
     * Gap in pixels after the box and before the icon; because it is static, changing it affects
     * every item.
     */
    public static int PAD = 5;
    /**
     * -1 means setWidth has not been called yet.
     */
    private int width = -1;
    /**
     * Stays null until setWidth; once it is set, paint draws these lines and no icon.
     */
    private String[] wrapped;
    private GraphicsWrapper icon;
    public boolean pressed;
    public int color, boxWidth;
    public Font2 font = FontSet.getPlainFont();
    /**
     * The chained constructors leave checked false, so it is set here afterwards; items built this
     * way start checked.
     */
    public CheckItem(String text, int color) {
        this(text, color, false);
        checked = true;
    }
    public CheckItem(String label) {
        this(label, false);
        checked = true;
    }
    public final void refresh() {
    }
    /**
     * Returns false in every case, even after toggling.
     */
    public final boolean handleKey(int key, int action) {
        if (action == Canvas.FIRE) {
            pressed = !pressed;
        }
        return false;
    }
    public final void setChecked(boolean checked) {
        this.checked = checked;
        // Checked labels are black and unchecked ones gray, replacing any color given to a
        // constructor.
        color = checked ? 0 : 0x8C8C8C;
    }
    public CheckItem(String label, int color, boolean check) {
        this(label, false);
        this.color = color;
        checked = check;
    }
    public CheckItem(String text, boolean pressed) {
        super(text);
        measure();
    }

    public final boolean isChecked() {
        return checked;
    }
    public final void setWidth(int w) {
        width = w;
        // Room for text excludes the box, its 1 px margin and PAD; with w 100 and a 12 px box,
        // lines wrap at 82 px.
        wrapped = TextInputForm.splitText(font, text, w - PAD - 1 - boxWidth, -1, null, true);
        // An empty wrap result still keeps one line of height.
        height = Math.max(wrapped.length, 1) * font.getHeight();
    }

    public final int getWidth() {
        // The measured width applies until setWidth is called.
        return width <= -1 ? super.width : width;
    }

    public final void setIcon(GraphicsWrapper icon) {
        this.icon = icon;
        // measure resets height to a single line, discarding a height set by setWidth.
        measure(); 
    }

    private void measure() {  
        // With a 16 px font the box is 12 px, so the width is 12+1+5 plus the label width.
        boxWidth = font.getHeight() - 4;
        super.width = boxWidth + 1 + PAD + TextInputForm.stringWidth(font, text);
        height = font.getHeight();
        if (icon != null) {
            super.width += icon.getImageWidth() + PAD;
            height = Math.max(height, icon.getImageHeight());
        }
    }
    public boolean checked;

    public final void paint(GraphicsWrapper g, int x, int y, int w, int h, Element current) {
        boolean focusOutlineHere = current == this;
        // Wrapped labels align the box with their first line; single-line items center it.
        int lines = (wrapped != null && wrapped.length > 1) ? font.getHeight() : height;
        // With height 16 and box 12 the box starts 1 px below the top.
        int cby = y + ((lines - boxWidth)/2) - 1;

		TextInputForm.drawInsetBox(g, x + 1, cby + 1, boxWidth, pressed, checked);

        // Three rectangles, each one pixel further out and lighter in color, form the focus ring
        // around the box.
        if (focusOutlineHere) {
            // focused
            g.setColor(0x5691F0);
            g.drawRect(x + 1, cby + 1, boxWidth, boxWidth);
            // inner
            g.setColor(0x81ACF0);
            g.drawRect(x,  cby,  boxWidth + 2, boxWidth + 2);
            TextInputForm.drawDots(g, 0x9CBCF0, x, x + boxWidth + 2, cby, cby + boxWidth + 2);
            
            // outer
            g.setColor(0xD5E4FD);
            g.drawRect(x - 1, cby - 1, boxWidth + 4, boxWidth + 4);
            TextInputForm.drawCorners(g, 0xE3ECFC, 0xF0F4FC, x - 1, x + boxWidth + 3, cby - 1, cby + boxWidth + 3);
        }

        // Text starts where measure placed it: after the 1 px margin, the box and PAD.
        x += 1 + boxWidth + PAD;
        g.setFont(this.font); 
        g.setColor(color);
        if (wrapped != null) {
            for (int i=0; i < wrapped.length; ++i, y += font.getHeight()) {
                TextInputForm.drawString(g, wrapped[i], x, y);
            }
        }
        else {
            TextInputForm.drawString(g, super.text, x, y + (height - font.getHeight())/2);
            if (icon != null) {
                x += TextInputForm.stringWidth(font, text) + PAD;
                TextInputForm.drawImage(g, icon, x, y + (height - icon.getImageHeight())/2);
            }
        }
    }
}
