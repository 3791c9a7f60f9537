/*
 * Shows one contact as wrapped lines, one per child entry as "name: value", or its own title when
 * it has no children. Children with store name "e" are collected as addresses. The select key
 * hands the contact's label and these addresses to the contact search screen in slot 2.
 */
package unnamed;

import java.util.Vector;

/**
 * One contact (slot 13): a line per address or number; select lists the mail with the contact.
 */
public final class ContactDetails extends CommandScreen {
    private RecordEntry entry;
    private Vector addresses = new Vector();

    public ContactDetails() {
        super("");
        listener = this;
    }

    public void setEntry(RecordEntry e) {
        // Clears the previous contact's lines before the new ones are added.
        reset();
        entry = e;
        title = e.label;
        // A new vector per contact, so one already passed to sendSearchQuery is left as it was.
        addresses = new Vector();
        Vector children = e.children;
        if (children != null && !children.isEmpty()) {
            for (int size = children.size(), i = 0; i < size; ++i) {
                RecordEntry child = (RecordEntry) children.elementAt(i);
                addLine((StringUtil.isBlank(child.name) ? "" : child.name + ": ") + child.title);
                if ("e".equals(child.storeName)) {
                    addresses.addElement(child.title);
                }
            }
        } else {
            addLine(e.title);
        }
        // Without "e" children the contact's own title, when not blank, is the one address.
        if (addresses.isEmpty() && !StringUtil.isBlank(e.title)) {
            addresses.addElement(e.title);
        }
        panel.showPanel(13);
    }

    private void addLine(String text) {
        MultiLineLabel line = new MultiLineLabel(text);
        line.wrapToWidth(getContentWidth());
        addItem(line);
    }

    public boolean handleKeyPress(int keyCode, int action) {
        // Uses the select key or FIRE; before any setEntry, entry is null and keys fall through to
        // the base handling.
        if (entry != null && AppSettings.instance().matches(panel, keyCode)) {
            ((ContactSearchScreen) panel.getPanel(2)).sendSearchQuery(entry.label, addresses);
            return true;
        }
        return super.handleKeyPress(keyCode, action);
    }
}
