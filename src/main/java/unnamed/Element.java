package unnamed;

/**
 * Base item of a ConversationView, and RichTextList's text and link blocks (where width holds
 * the block's x offset).
 */
public class Element {
    public String text;
    public Font2 font = FontSet.getPlainFont();
    public int width;
    public int height;
    /** Content y, set by the view's layout. */
    public int top;
    /** Link id, -1 when not a link. */
    public int index = -1;
    /** Hidden items take no space and no focus. */
    public boolean visible = true;
    public boolean enabled = true;

    public Element() {
    }

    public Element(String text) {
        this.text = text;
    }

    public Element(String text, Font2 font) {
        this.text = text;
        this.font = font;
    }

    /** A spacer; it never takes focus. */
    public Element(int w, int h) {
        width = w;
        height = h;
        enabled = false;
    }

    /** A text block at x, y. */
    public Element(int x, int y, int h, String text) {
        this.width = x;
        this.top = y;
        this.height = h;
        this.text = text;
    }

    /** A link block at x, y. */
    public Element(int x, int y, int h, String text, int linkId) {
        this(x, y, h, text);
        this.index = linkId;
    }

    public boolean isLink() {
        return index >= 0;
    }

    public boolean isSelectable() {
        return enabled;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /** The height the layout gives the item. */
    public int getPreferredHeight() {
        return getHeight();
    }

    /** The width the item takes in a row it shares. */
    public int getPreferredWidth() {
        return width;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void refresh() {
    }

    /** True when the key was used. */
    public boolean handleKey(int keyCode, int action) {
        return false;
    }

    /** x, y in content coordinates; true when the tap was used. */
    public boolean onPointerClick(int x, int y) {
        return false;
    }

    /** Called when a tap focuses the item; previous held the focus before. */
    public void onActivate(Element previous) {
    }

    public void paint(GraphicsWrapper g, int x, int y, int w, int h, Element focused) {
    }
}
