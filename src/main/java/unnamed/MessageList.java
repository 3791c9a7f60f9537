package unnamed;

import java.util.Hashtable;

/**
 * One conversation (slot 6), one MessageRow per message, oldest first.
 */
public final class MessageList extends CommandScreen implements ResponseListener {
    /** Thread keys whose toggle is on. */
    private final Hashtable selected = new Hashtable();
    private Message active;

    public MessageList() {
        super("");
        listener = this;
    }

    /**
     * Shows the slot and requests the conversation; full asks for the whole body of m.
     */
    public void showMessage(Message m, boolean full) {
        panel.showPanel(6);
        DataStream.request("v=c&th=" + m.threadKey + (full ? "&trc=0" : ""), this, Resources.getString(264));
    }

    /**
     * Reads "[subject][N]" and N times a message field list followed by its body.
     */
    public synchronized void handleEvent(DataStream ds) {
        if (!ds.hasAttribute("cv")) {
            return;
        }
        reset();
        selected.clear();
        active = null;
        title = StringUtil.readField(ds);
        int count = StringUtil.parseCount(StringUtil.readField(ds));
        MessageRow row = null;
        for (int i = 0; i < count; ++i) {
            Message m = Message.read(ds);
            String body = ds.nextValue();
            row = new MessageRow(m, getContentWidth(), this, m.marked ? 0x000000 : 0x666666, 0);
            row.setText(body);
            addItem(row);
        }
        refreshLayout();
        if (row != null) {
            activate(row);
        }
        panel.repaint();
    }

    public boolean isSelected(String key) {
        return key != null && selected.containsKey(key);
    }

    public void setSelected(String key, boolean on) {
        if (key == null) {
            return;
        }
        if (on) {
            selected.put(key, Boolean.TRUE);
        } else {
            selected.remove(key);
        }
    }

    public void setActive(Message m) {
        active = m;
    }

    public void clearActive() {
        active = null;
    }

    /**
     * The row of the active message, or null.
     */
    public Element getCurrent() {
        if (active != null) {
            for (int count = getItemCount(), i = 0; i < count; ++i) {
                Element e = getItem(i);
                if (e instanceof MessageRow && ((MessageRow) e).message == active) {
                    return e;
                }
            }
        }
        return null;
    }

    /** # opens the focused attachment entry of the selected row at full size. */
    public void onSelect() {
        Element e = getSelectedItem();
        if (e instanceof MessageRow) {
            ((MessageRow) e).openFocusedAttachment(true);
        }
    }

    public void refresh() {
        refreshLayout();
        panel.repaint();
    }
}
