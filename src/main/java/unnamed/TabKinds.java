package unnamed;

import java.util.Vector;

/**
 * The go-to labels after the fixed entries: Sent and All mail are folders, Starred is a search.
 */
public final class TabKinds {
    private static final String SENT = Resources.getString(53);
    private static final String STARRED = Resources.getString(54);
    private static final String ALL_MAIL = Resources.getString(55);

    public static boolean isSearchTab(String label) {
        return STARRED.equals(label);
    }

    public static boolean isFolderTab(String label) {
        return SENT.equals(label) || ALL_MAIL.equals(label);
    }

    public static boolean isContactTab(String label) {
        return false;
    }

    /**
     * Search query of a label; any label not listed becomes "label:" plus its lower-cased name.
     */
    public static String queryFor(String label) {
        if (SENT.equals(label)) {
            return "in:sent";
        }
        if (STARRED.equals(label)) {
            return "is:starred";
        }
        if (ALL_MAIL.equals(label)) {
            return "";
        }
        return "label:" + label.toLowerCase();
    }

    public static Vector getLabels() {
        Vector labels = new Vector();
        labels.addElement(SENT);
        labels.addElement(STARRED);
        labels.addElement(ALL_MAIL);
        return labels;
    }
}
