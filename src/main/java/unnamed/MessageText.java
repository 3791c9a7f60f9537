package unnamed;

/** A text body shown in MessageBodyScreen. */
public final class MessageText extends RichTextList {
    public MessageText(CommandScreen host, String text, int width) {
        super(host, width);
        setText(text);
        // the layout reads the height of the parsed blocks
        height = getContentHeight();
    }

    public int getLinkBase() {
        return 0;
    }

    public void fetchAll() {
    }
}
