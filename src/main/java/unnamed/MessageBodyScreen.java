/*
 * Shows one message body or attachment that openTab requests for a title. handleEvent accepts only
 * an "attid" response whose name matches the screen title while the panel is in state 9. Type "i"
 * decodes the bytes into an image row, while types "t" and "A" collect lines until nextValue ends
 * the body with an IOException. Each piece of content is appended as a row and laid out again, and
 * an empty body shows the fallback text.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.CommandListener;

public final class MessageBodyScreen extends CommandScreen implements CommandListener, ResponseListener
{
    /**
     * Shown when a body arrives empty, when the type is missing, and by command 500.
     */
    private static final String FALLBACK_TEXT = Resources.getString(102);

    public MessageBodyScreen() {
        super("");
        super.backgroundColor = 16777215;
        super.drawBackground = true;
        super.scrollable = true;
        super.layoutSpec = ViewPanel.createLayout(1);
        super.listener = this;
    }

    public final void handleElementKey(final Element element, final int keyCode, final int eventType) {
        boolean handled = false;
        if (element instanceof MessageText) {
            // A MessageText row gets the key first, and only keys it does not handle reach the
            // superclass.
            handled = ((MessageText) element).handleKey(keyCode, eventType);
        }
        if (!handled) {
            super.handleElementKey(element, keyCode, eventType);
        }
    }

    public final String getItemText(final int index) {
        return TextInputForm.composeText(this.getTitle(), this.getContent(), index);
    }

    public final synchronized boolean handleCommand(final int commandId) {
        // Command 500 appends the fallback text as a new row; every other id is reported as
        // unhandled.
        if (commandId == 500) {
            this.showText(FALLBACK_TEXT);
            return true;
        }
        return false;
    }

    public final void openTab(final String title, final String query) {
        // Switches to panel state 9 before requesting, the state handleEvent checks before it
        // accepts content.
        this.panel.showPanel(9);
        this.reset();
        this.refreshLayout();
        super.title = title;
        DataStream.request(query, this, Resources.getString(263));
    }

    private void showText(final String text) {
        final int width = super.panel.getWidth() - this.scrollBar.getWidth();
        // Appends a row sized to the panel width minus the scroll bar; earlier rows are kept.
        this.addItem(new MessageText(this, text, width));
        this.invalidateItems();
        this.panel.releaseCache();
        this.refreshLayout();
        this.panel.repaint();
    }

    public final synchronized void handleEvent(final DataStream dataStream) {
        if (dataStream.hasAttribute("attid")) {
            final String type = dataStream.nextValue();
            if (type != null) {
                // Type "t" skips two values and "A" skips one before the name field; "i" skips
                // none.
                if (type.equals("t")) {
                    dataStream.nextValue();
                }
                if (type.equals("t") || type.equals("A")) {
                    dataStream.nextValue();
                }
                // A response for another title, or one arriving after the panel has left state 9,
                // is dropped.
                if (dataStream.nextValue().equals(this.getTitle()) && this.panel.getScreenState() == 9) {
                    int n = 0;
                    final long currentTimeMillis = System.currentTimeMillis();
                    if (type.equals("i")) {
                        try {
                            final byte[] array = dataStream.nextBytes();
                            final GraphicsWrapper image = StringUtil.decodeImage(array);
                            this.addItem(new IconItem(image), 32);
                            this.invalidateItems();
                            this.panel.releaseCache();
                            this.refreshLayout();
                            this.panel.repaint();
                            n = array.length;
                        } catch (RuntimeException ex) {
                            final String message = ex.getMessage();
                            // Only an exception carrying DEFAULT_ERROR is turned into a text row;
                            // any other is rethrown.
                            if (StringUtil.isBlank(message) || !message.equals(StringUtil.DEFAULT_ERROR))
                                throw ex;
                            n = 0;
                            this.showText(StringUtil.DEFAULT_ERROR);
                        }
                    }
                    else if (type.equals("t") || type.equals("A")) {
                        final StringBuffer sb = new StringBuffer();
                        try {
                            // nextValue() ends the body with an undeclared IOException
                            if (false) {
                                throw (IOException) null;
                            }
                            while (true) {
                                String line = dataStream.nextValue();
                                // A leading ':' is removed from each line, so ":hello" is stored
                                // as "hello".
                                if (line.startsWith(":"))
                                    line = line.substring(":".length());
                                sb.append(line);
                                sb.append("\n");
                            }
                        } catch (IOException ex2) {
                            String s;
                            if (sb.length() != 0)
                                s = sb.toString();
                            else
                                s = FALLBACK_TEXT;
                            this.showText(s);
                            // The body length is used as the size, so an empty body records no
                            // timing.
                            n = sb.length();
                        }
                    }
                    if (n > 0 && Diagnostics.isEnabled()) {
                        Diagnostics.record("ap", System.currentTimeMillis() - currentTimeMillis,
                                new String[] { "tp", type, "sz", String.valueOf(n) });
                    }
                }
                return;
            }
            // A response without a type shows the fallback text.
            this.showText(FALLBACK_TEXT);
            return;
        }
        // A response without "attid" is rejected by throwing with the fallback text as the
        // message.
        throw new RuntimeException(FALLBACK_TEXT);
    }
}
