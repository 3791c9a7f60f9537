/*
 * Holds one message or thread summary parsed by read from a DataStream field list, plus static
 * helpers for addresses, the mail server property and composing. read fills the public fields and
 * collects attachments into three parallel arrays (ids, names, marks) in field order, so
 * attachmentCount, getAttachmentId and charAt share one index. parseAddresses splits a recipient
 * string and keeps or rejects each part through isValidAddress.
 */
package unnamed;

import java.util.Vector;

/**
 * One message, or one thread summary, as read from an answer; also the static mail helpers.
 */
public final class Message {
    public String threadKey = "";
    public String sender = "";
    public String subject = "";
    public String date = "";
    public boolean flagged;
    public boolean marked;
    public boolean hasAttachments;
    /**
     * Filled from the name part of each 'a' field, in the same order and length as attachmentIds
     * and marks.
     */
    public String[] attachmentUrls = new String[0];
    private String[] attachmentIds = new String[0];
    /**
     * One mark per attachment; '\0' when the field's mark part was empty.
     */
    private char[] marks = new char[0];

    public int attachmentCount() {
        return attachmentUrls.length;
    }

    /**
     * i must be in 0..attachmentCount()-1, else the array access throws.
     */
    public String getAttachmentId(int i) {
        return attachmentIds[i];
    }

    /** The attachment's mark: 'i' image, 'd' text, 'f' other. */
    public char charAt(int i) {
        return marks[i];
    }

    public void markRead() {
        marked = true;
    }

    /**
     * Reads one field list: a count, then that many "k=value" fields. Attachments come as
     * "a=<id>,<mark>,<name>"; unknown keys are skipped.
     */
    public static Message read(DataStream stream) {
        Message m = new Message();
        Vector ids = new Vector();
        Vector names = new Vector();
        StringBuffer markList = new StringBuffer();
        int n = 0;
        // The first field gives the count, and exactly that many fields are consumed even when
        // skipped, so the stream stays aligned for the caller's next read.
        for (int count = StringUtil.parseCount(StringUtil.readField(stream)), i = 0; i < count; ++i) {
            String field = StringUtil.readField(stream);
            // Only one-character keys pass: '=' must sit at index 1, so "s=Hi" is read while
            // "sx=Hi" or a field without '=' is skipped.
            if (field.indexOf('=') != 1) {
                continue;
            }
            String value = StringUtil.afterEquals(field);
            switch (field.charAt(0)) {
                case 'i':
                    m.threadKey = value;
                    break;
                case 'f':
                    m.sender = value;
                    break;
                case 'd':
                    m.date = value;
                    break;
                case 's':
                    m.subject = value;
                    break;
                case 'g':
                    m.flagged = "1".equals(value);
                    break;
                case 'o':
                    m.marked = "1".equals(value);
                    break;
                case 'h':
                    // An OR, so a later "h=0" cannot clear a flag set by "h=1" or by an attachment
                    // field.
                    m.hasAttachments |= "1".equals(value);
                    break;
                case 'n':
                    n = StringUtil.parseCount(value);
                    break;
                case 'a': {
                    int c1 = value.indexOf(',');
                    int c2 = c1 < 0 ? -1 : value.indexOf(',', c1 + 1);
                    // Without two commas the whole entry is dropped, keeping the three lists the
                    // same length; "a=7,i,pic,1.jpg" gives id "7", mark 'i' and name "pic,1.jpg",
                    // since only the first two commas split.
                    if (c2 < 0) {
                        break;
                    }
                    ids.addElement(value.substring(0, c1));
                    String mark = value.substring(c1 + 1, c2);
                    markList.append(mark.length() > 0 ? mark.charAt(0) : '\0');
                    names.addElement(value.substring(c2 + 1));
                    m.hasAttachments = true;
                    break;
                }
                default:
                    break;
            }
        }
        // With n=3 a sender "support" becomes "support (3)"; n of 0 or 1 leaves it unchanged.
        if (n > 1) {
            m.sender = m.sender + " (" + n + ")";
        }
        // The arrays are replaced even when empty, so no attachments gives zero-length arrays
        // rather than null.
        m.attachmentIds = new String[ids.size()];
        ids.copyInto(m.attachmentIds);
        m.attachmentUrls = new String[names.size()];
        names.copyInto(m.attachmentUrls);
        m.marks = markList.toString().toCharArray();
        return m;
    }

    public static String getServer() {
        App app = GraphicsWrapper.getSurface();
        String server = app != null ? app.getAppProperty("Mail-Server") : null;
        return StringUtil.isBlank(server) ? "http://127.0.0.1:8025/m" : server.trim();
    }

    /**
     * Panel slot 1 must hold a ComposeForm; the recipient is set before the slot is shown.
     */
    public static void composeMail(String to, ViewPanel panel) {
        ((ComposeForm) panel.getPanel(1)).setRecipient(to);
        panel.showPanel(1);
    }

    /**
     * Splits s on ',' and ';' outside quotes and "<...>"; each non-empty part gives the address
     * inside "<...>" or the trimmed part. Invalid addresses throw IllegalArgumentException when
     * strict, else they are skipped.
     */
    public static Vector parseAddresses(String s, boolean strict) {
        Vector result = new Vector();
        if (s == null) {
            return result;
        }
        boolean quoted = false;
        boolean bracketed = false;
        int start = 0;
        // The loop runs one step past the end with a virtual ',' so the last part is emitted; at
        // that step the split happens even inside an unclosed quote or bracket.
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : ',';
            if (c == '"' && !bracketed) {
                quoted = !quoted;
            } else if (c == '<' && !quoted) {
                bracketed = true;
            } else if (c == '>' && !quoted) {
                bracketed = false;
            } else if ((c == ',' || c == ';') && ((!quoted && !bracketed) || i == s.length())) {
                String part = s.substring(start, i).trim();
                start = i + 1;
                // Empty parts from ",," or a trailing ';' are skipped without error, even when
                // strict.
                if (part.length() == 0) {
                    continue;
                }
                String address = part.indexOf('<') >= 0 ? StringUtil.stripBrackets(part) : part;
                if (isValidAddress(address)) {
                    result.addElement(address);
                } else if (strict) {
                    throw new IllegalArgumentException(part);
                }
            }
        }
        return result;
    }

    private static boolean isValidAddress(String a) {
        int at = a.indexOf('@');
        if (at <= 0 || a.indexOf('@', at + 1) >= 0 || a.indexOf('.', at + 1) < 0) {
            return false;
        }
        return a.indexOf(' ') < 0 && a.indexOf('<') < 0 && a.indexOf('>') < 0;
    }

    /** True when entries holds a RecordEntry whose storeName is kind. */
    public static boolean contains(Vector entries, String kind) {
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                // Each entry must be a RecordEntry; a null kind never matches.
                if (kind != null && kind.equals(((RecordEntry) entries.elementAt(i)).storeName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String format(String name, String address) {
        return StringUtil.isBlank(address) ? name : name + " <" + address + ">";
    }

    public static boolean hasItems(Vector v) {
        return v != null && !v.isEmpty();
    }

    public static int defaultStyle() {
        return 0x0000CC;
    }
}
