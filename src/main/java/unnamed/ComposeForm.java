package unnamed;

import java.util.Vector;

/**
 * The compose screen (slot 1): To, Subject and Body fields, and a menu with Send and Add from
 * contacts.
 */
public final class ComposeForm extends CommandScreen implements ResponseListener {
    private final Element[] rows = new Element[6];
    private final TextInputForm toField;
    private final TextInputForm subjectField;
    private final TextInputForm bodyField;
    private MultiLineLabel errorLabel;
    /** Set by "Add from contacts": the next loadDraft appends the checked addresses. */
    private boolean picking;

    public ComposeForm() {
        super(Resources.getString(45));
        listener = this;
        toField = addField(0, 46, 1);
        subjectField = addField(2, 47, 1);
        bodyField = addField(4, 48, 4);
        Vector entries = new Vector();
        entries.addElement(new MenuItem(Resources.getString(49), 200));
        entries.addElement(new MenuItem(Resources.getString(50), 201));
        setRightMenu(new ItemMenu(getMenuOwner(), entries, panel.getWidth(), panel.getAvailableHeight(), this, false, panel));
        rebuild();
    }

    private TextInputForm addField(int row, int labelId, int lines) {
        String label = Resources.getString(labelId);
        String boxTitle = label.endsWith(":") ? label.substring(0, label.length() - 1) : label;
        MultiLineLabel labelItem = new MultiLineLabel(label);
        TextInputForm field = new TextInputForm(lines, getContentWidth(), boxTitle, panel, GraphicsWrapper.getSurface().getDisplay());
        field.setListener(true, this);
        rows[row] = labelItem;
        rows[row + 1] = field;
        return field;
    }

    /** Lays out the rows again, below the error line when there is one. */
    private void rebuild() {
        Element focused = getSelectedItem();
        reset();
        if (errorLabel != null) {
            addItem(errorLabel);
        }
        for (int i = 0; i < rows.length; ++i) {
            addItem(rows[i]);
        }
        refreshLayout();
        if (focused != null && focused != errorLabel) {
            activate(focused);
        }
    }

    private void clear() {
        errorLabel = null;
        picking = false;
        toField.setText("");
        subjectField.setText("");
        bodyField.setText("");
        rebuild();
    }

    /**
     * Starts a new message to the given address, with the focus on Subject.
     */
    public void setRecipient(String to) {
        clear();
        toField.setText(to);
        activate(subjectField);
    }

    /**
     * Fills the fields from the saved draft; after "Add from contacts" the checked addresses not
     * yet in To are appended.
     */
    public void loadDraft() {
        CacheEntry entry = ScreenRegistry.getEntry("draft");
        if (entry != null) {
            toField.setText(entry.getString("to", ""));
            subjectField.setText(entry.getString("subj", ""));
            String body = ScreenRegistry.load("draft");
            bodyField.setText(body != null ? body : "");
        }
        if (picking) {
            picking = false;
            Vector picked = ((ContactSearchScreen) panel.getPanel(2)).getCheckedAddresses();
            String to = toField.getText();
            Vector present = Message.parseAddresses(to, false);
            StringBuffer sb = new StringBuffer(to);
            for (int i = 0; i < picked.size(); ++i) {
                String address = (String) picked.elementAt(i);
                if (!contains(present, address)) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(address);
                    present.addElement(address);
                }
            }
            toField.setText(sb.toString());
        }
        rebuild();
    }

    private static boolean contains(Vector addresses, String address) {
        for (int i = 0; i < addresses.size(); ++i) {
            if (StringUtil.sameText((String) addresses.elementAt(i), address)) {
                return true;
            }
        }
        return false;
    }

    public void onCommand(ItemMenu menu, MenuItem item) {
        if (item.itemId == 200) {
            send();
        } else if (item.itemId == 201) {
            picking = true;
            ((ContactSearchScreen) panel.getPanel(2)).setTab(1, Message.parseAddresses(toField.getText(), false));
        } else {
            super.onCommand(menu, item);
        }
    }

    public void send() {
        String query = "v=sm&to=" + DataStream.encode(toField.getText())
                + "&su=" + DataStream.encode(subjectField.getText())
                + "&bd=" + DataStream.encode(bodyField.getText())
                + CommandScreen.buildSuffix(true);
        DataStream.request(query, this, Resources.getString(51));
    }

    /**
     * "[ok][id]": clears the form, drops the draft, tells the user and goes back; "[err][text]":
     * shows the text in red above the fields.
     */
    public synchronized void handleEvent(DataStream ds) {
        if (!ds.hasAttribute("sm")) {
            return;
        }
        String status = StringUtil.readField(ds);
        String text = StringUtil.readField(ds);
        App app = GraphicsWrapper.getSurface();
        if ("ok".equals(status)) {
            clear();
            ScreenRegistry.remove("draft");
            StringUtil.showMessage(app, app.getShortName(), Resources.getString(52), null);
            panel.goBack();
        } else {
            errorLabel = new MultiLineLabel(text, 0xff0000);
            errorLabel.wrapToWidth(getContentWidth());
            rebuild();
        }
        panel.repaint();
    }

    /**
     * Leaving the form keeps its text as the draft (also an empty form while contacts are being
     * picked, so that Resume can bring it back).
     */
    public void onClose() {
        String to = toField.getText();
        String subject = subjectField.getText();
        String body = bodyField.getText();
        if (picking || !StringUtil.isBlank(to) || !StringUtil.isBlank(subject) || !StringUtil.isBlank(body)) {
            ScreenRegistry.save("draft", body, new String[] { "subj", subject, "to", to });
        }
    }
}
