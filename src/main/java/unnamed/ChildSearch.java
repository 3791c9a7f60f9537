package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Contact-list helpers for ContactSearchScreen, its menu entries, and the request suffix.
 */
public final class ChildSearch {

    public static String getRoot() {
        return "inbox";
    }

    public static String getSuffixTag() {
        return "&sig=1";
    }

    /**
     * The first line of a subject, trimmed.
     */
    public static String formatSubject(String subject) {
        int end = subject.indexOf('\n');
        if (end != -1) {
            subject = subject.substring(0, end);
        }
        return subject.trim();
    }

    /**
     * Addresses of the checked contact rows, in list order.
     */
    public static Vector checkedAddresses(ContactSearchScreen s) {
        Vector addresses = new Vector();
        for (int count = s.getItemCount(), i = 0; i < count; ++i) {
            Element e = s.getItem(i);
            if (e instanceof ContactItem && ((ContactItem) e).selected) {
                addresses.addElement(((ContactItem) e).entry.title);
            }
        }
        return addresses;
    }

    /**
     * Checks the row of each address, appending a row for an address not in the list, and
     * returns the rows by address. With reset every other row is unchecked first.
     */
    public static Hashtable collectFiltered(ContactSearchScreen s, Vector addresses, ContactSearchScreen listener,
            boolean showBox, boolean modeOne, String active, boolean reset) {
        Hashtable found = new Hashtable();
        int count = s.getItemCount();
        if (reset) {
            for (int i = 0; i < count; ++i) {
                Element e = s.getItem(i);
                if (e instanceof ContactItem) {
                    ((ContactItem) e).selected = false;
                }
            }
        }
        for (int a = 0; a < addresses.size(); ++a) {
            String address = (String) addresses.elementAt(a);
            ContactItem row = null;
            for (int i = 0; i < count && row == null; ++i) {
                Element e = s.getItem(i);
                if (e instanceof ContactItem && StringUtil.sameText(address, ((ContactItem) e).entry.title)) {
                    row = (ContactItem) e;
                }
            }
            if (row == null) {
                row = new ContactItem(new RecordEntry("", address, address, null), s.getContentWidth());
                s.addItem(row);
                count = s.getItemCount();
            }
            row.selected = true;
            found.put(address, row);
        }
        for (int i = 0; i < count; ++i) {
            Element e = s.getItem(i);
            if (e instanceof ContactItem) {
                ContactItem row = (ContactItem) e;
                row.showBox = showBox;
                if (active != null && active.equals(row.entry.title)) {
                    s.activate(row);
                }
            }
        }
        s.refreshLayout();
        return found;
    }

    /**
     * An empty query matches every row; otherwise the name prefix or the address must start with
     * it. Outside mode one a further row of the previous visible contact is hidden.
     */
    public static boolean matchesQuery(ContactItem prev, ContactItem item, String q, boolean modeOne) {
        RecordEntry entry = item.entry;
        boolean matches = q.length() == 0
                || (entry.prefix != null && entry.prefix.startsWith(q))
                || (entry.title != null && entry.title.toLowerCase().startsWith(q));
        if (matches && !modeOne && prev != null && !StringUtil.isBlank(entry.storeName)
                && entry.storeName.equals(prev.entry.storeName)) {
            matches = false;
        }
        return matches;
    }

    /**
     * The address line shows in mode one, or when the previous visible row has the same name.
     */
    public static void linkItems(ContactItem prev, ContactItem item, boolean modeOne) {
        boolean sameName = prev != null && prev.entry.label != null && prev.entry.label.equals(item.entry.label);
        item.setExpanded(modeOne || sameName);
    }

    public static String joinTitle(String real, String email) {
        return StringUtil.isBlank(real) ? email : real;
    }

    /**
     * A menu entry for the children of the given kinds: null when there are none (or phone links
     * are off and the entry needs them), a plain entry for one, a submenu for several.
     */
    public static MenuItem createMenuItem(String name, Vector children, String[] kinds, int id, String label,
            boolean needsPhone, ContactSearchScreen l, ViewPanel p) {
        Vector matching = new Vector();
        for (int size = children.size(), i = 0; i < size; ++i) {
            RecordEntry child = (RecordEntry) children.elementAt(i);
            for (int k = 0; k < kinds.length; ++k) {
                if (kinds[k].equals(child.storeName)) {
                    matching.addElement(child);
                    break;
                }
            }
        }
        if (matching.isEmpty() || (needsPhone && !GraphicsWrapper.getSurface().isPhoneEnabled())) {
            return null;
        }
        if (matching.size() == 1) {
            return new MenuItem(label, id, (RecordEntry) matching.elementAt(0));
        }
        Vector entries = new Vector();
        for (int size = matching.size(), i = 0; i < size; ++i) {
            RecordEntry child = (RecordEntry) matching.elementAt(i);
            String text = StringUtil.isBlank(child.name) ? child.title : child.name + " " + child.title;
            entries.addElement(new MenuItem(text, id, child));
        }
        ItemMenu sub = new ItemMenu(l.getMenuOwner(), entries, p.getWidth(), p.getAvailableHeight(), l, false, p);
        return new MenuItem(label, id, sub, null, false);
    }
}
