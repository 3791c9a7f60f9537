package unnamed;

/**
 * Conversation summaries, one DetailRow per thread: the home list "inbox" (slots 0 and 4) and the
 * results list (slot 7).
 */
public final class ThreadList extends CommandScreen implements ResponseListener {
    /** The request query of this list. */
    public String query;
    private final String name;
    private int cursor = -1;

    public ThreadList(String name, String title, String query) {
        super(title);
        this.name = name;
        this.query = query;
        listener = this;
    }

    /**
     * Item to focus after the next answer; -1 focuses the top.
     */
    public void setCursor(int i) {
        cursor = i;
    }

    public void save() {
        ScreenRegistry.save(name, query, new String[] { "title", title });
    }

    public void load(String query, String title) {
        this.query = query;
        this.title = title;
        reset();
        panel.repaint();
        DataStream.request(query, this, Resources.getString(264));
    }

    /**
     * Reads "[total][k]" and k thread summaries.
     */
    public synchronized void handleEvent(DataStream ds) {
        if (!ds.hasAttribute("tl")) {
            return;
        }
        reset();
        StringUtil.parseCount(StringUtil.readField(ds));
        int count = StringUtil.parseCount(StringUtil.readField(ds));
        boolean unread = false;
        for (int i = 0; i < count; ++i) {
            Message m = Message.read(ds);
            unread |= m.marked;
            addItem(new DetailRow(m, getContentWidth()));
        }
        if (count == 0) {
            MultiLineLabel empty = new MultiLineLabel(Resources.getString(56));
            empty.wrapToWidth(getContentWidth());
            addItem(empty);
        }
        if (ChildSearch.getRoot().equals(name)) {
            GraphicsWrapper.getSurface().unread = unread;
        }
        refreshLayout();
        if (cursor >= 0 && cursor < getItemCount()) {
            activate(getItem(cursor));
        }
        cursor = -1;
        panel.repaint();
    }

    /**
     * The title MAIN gets icon 9 after its text while any inbox thread is unread (the height
     * getTitleHeight reserves for it).
     */
    public void paintTitle(GraphicsWrapper g, int x, int y, int width, int height) {
        super.paintTitle(g, x, y, width, height);
        GraphicsWrapper icon = StringUtil.getIcon(9);
        if (icon != null && Strings.MAIN.equals(title) && GraphicsWrapper.getSurface().hasUnread()) {
            int textWidth = FontSet.getBoldFont().stringWidth(truncateTitle(width - 6));
            int iconX = Math.min(x + width / 2 + textWidth / 2 + 4, x + width - icon.getImageWidth() - 2);
            TextInputForm.drawImage(g, icon, iconX, y + (height - icon.getImageHeight()) / 2);
        }
    }

    /**
     * The select key on a thread row opens the conversation.
     */
    public boolean handleKeyPress(int keyCode, int action) {
        Element selected = getSelectedItem();
        if (selected instanceof DetailRow && AppSettings.instance().matches(panel, keyCode)) {
            open((DetailRow) selected);
            return true;
        }
        return super.handleKeyPress(keyCode, action);
    }

    public void onItemAction(Element e, int x, int y) {
        if (e instanceof DetailRow) {
            open((DetailRow) e);
        }
    }

    private void open(DetailRow row) {
        ((MessageList) panel.getPanel(6)).showMessage(row.entry, false);
    }
}
