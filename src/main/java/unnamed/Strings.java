/*
 * Holds string constants that are all resolved from Resources when the class first loads, so the
 * string table must be usable by then. Most pairs keep a main label and an _ALT label. ViewPanel
 * builds its soft-key commands from OK, cancelLabel, actionLabel and BACK, and ThreadList compares
 * titles against MAIN.
 */
package unnamed;

/**
 * Labels of commands and menu entries, read once from the string table. Callers compare them with
 * equals.
 */
public final class Strings {
    /**
     * Each value is looked up only once; a changed table shows up only after a restart.
     */
    public static final String MAIN = Resources.getString(1);
    public static final String SAVE = Resources.getString(2);
    public static final String CONTACTS = Resources.getString(3);
    public static final String MAIL = Resources.getString(4);
    public static final String MORE = Resources.getString(5);
    public static final String DRAFT = Resources.getString(6);
    public static final String LIST = Resources.getString(7);
    public static final String CANCEL = Resources.getString(8);
    public static final String EXIT = Resources.getString(9);
    public static final String EDIT = Resources.getString(10);
    public static final String EDIT_ALT = Resources.getString(11);
    public static final String DELETE = Resources.getString(12);
    public static final String DELETE_ALT = Resources.getString(13);
    public static final String SEARCH = Resources.getString(14);
    public static final String SEARCH_ALT = Resources.getString(15);
    public static final String NEW = Resources.getString(16);
    public static final String NEW_ALT = Resources.getString(17);
    public static final String SYNC = Resources.getString(18);
    public static final String SYNC_ALT = Resources.getString(19);
    public static final String REFRESH = Resources.getString(20);
    public static final String CALL = Resources.getString(21);
    public static final String REPLY = Resources.getString(26);
    public static final String FORWARD = Resources.getString(27);
    public static final String SUBJECT = Resources.getString(28);
    public static final String SETTINGS = Resources.getString(29);
    public static final String LABEL_ACTION = Resources.getString(30);
    public static final String LABEL_ACTION_ALT = Resources.getString(31);
    public static final String LABEL_ADD_RECIPIENT = Resources.getString(32);
    public static final String LABEL_REFRESH = Resources.getString(33);
    public static final String LABEL_SEARCH = Resources.getString(34);
    public static final String LABEL_BACK = Resources.getString(35);
    public static final String LABEL_CLOSE = Resources.getString(36);
    public static final String actionLabel = Resources.getString(37);
    public static final String editLabel = Resources.getString(38);
    /**
     * The same String object as CANCEL, so a comparison matches either name.
     */
    public static final String cancelLabel = CANCEL;
    /**
     * OK and BACK come from table entries outside the run of the other labels.
     */
    public static final String OK = Resources.getString(100);
    public static final String BACK = Resources.getString(25);
}
