package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A styled, wrapped label or link: attachment entries, RichTextList's link style and the
 * contacts "more" link. mark 0 draws no glyph; 'i', 'd' or 'f' draws that key glyph first.
 */
public class Attachment extends Element {
    private final int padding;
    private final int color;
    private final char mark;
    private String[] lines;
    private ContactSearchScreen listener;

    public Attachment(String text, Font2 font, int padding, int color, char mark) {
        super(text, font);
        this.padding = padding;
        this.color = color;
        this.mark = mark;
        setText(text);
    }

    public Attachment(String text, Font2 font, int padding) {
        this(text, font, padding, Message.defaultStyle(), (char) 0);
    }

    private int markWidth() {
        if (mark == 0) {
            return 0;
        }
        Resources keys = CommandScreen.getKeyImages();
        return keys != null && keys.hasGlyph(mark) ? keys.glyphWidth(mark) + padding : 0;
    }

    /** Wraps the text to w; the height becomes the lines plus padding above and below. */
    public void setWidth(int w) {
        width = w;
        String s = text == null ? "" : text;
        int inner = w - 2 * padding - markWidth();
        lines = inner > 0 ? TextInputForm.splitText(font, s, inner, -1, null, true) : null;
        if (lines == null || lines.length == 0) {
            lines = new String[] { s };
        }
        height = lines.length * font.getHeight() + 2 * padding;
    }

    public int getPreferredHeight() {
        return Math.max(height, font.getHeight() + 2 * padding);
    }

    public int getLineHeight() {
        return 2 * padding;
    }

    /** Sets the text and wraps it again to the width set before, if any. */
    public void setText(String text) {
        this.text = text;
        if (width > 0) {
            setWidth(width);
        } else {
            lines = new String[] { text == null ? "" : text };
            height = font.getHeight() + 2 * padding;
        }
    }

    /**
     * Focused: white text on blue. Otherwise underlined text in the link colour. Without a width
     * (the inline link style) the text starts at y, level with the text beside it.
     */
    public void paint(GraphicsWrapper g, int x, int y, int w, int h, Element focused) {
        boolean on = focused == this;
        int fh = font.getHeight();
        int mw = markWidth();
        int textWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            textWidth = Math.max(textWidth, font.stringWidth(lines[i]));
        }
        int tx = x + padding;
        int ty = width > 0 ? y + padding : y;
        if (on) {
            g.setColor(0x5691F0);
            g.fillRect(x, y, Math.min(w, textWidth + mw + 2 * padding), width > 0 ? h : fh + 1);
        }
        Font2 previous = g.getFont();
        if (mw > 0) {
            Resources keys = CommandScreen.getKeyImages();
            keys.drawGlyph(mark, g, tx, ty + (fh - keys.glyphHeight(mark)) / 2);
            tx += mw;
        }
        g.setFont(font);
        g.setColor(on ? 0xFFFFFF : color);
        for (int i = 0; i < lines.length; i++, ty += fh) {
            TextInputForm.drawString(g, lines[i], tx, ty);
            if (!on && lines[i].length() > 0) {
                g.drawLine(tx, ty + fh - 1, tx + font.stringWidth(lines[i]) - 1, ty + fh - 1);
            }
        }
        g.setFont(previous);
    }

    public void setListener(ContactSearchScreen l) {
        listener = l;
    }

    /** FIRE on a link with a listener selects it. */
    public boolean handleKey(int keyCode, int action) {
        if (action == Canvas.FIRE && listener != null) {
            listener.onMoreSelected(this);
            return true;
        }
        return false;
    }

    public boolean onPointerClick(int x, int y) {
        if (listener != null) {
            listener.onMoreSelected(this);
            return true;
        }
        return false;
    }
}
