/*
 * Static helpers shared by the screens: reading and splitting response fields, string substitution
 * and clean-up, phone-address building, vertical centring and gradient fills, cached icons, and
 * error alerts routed through the App's Display. The icon cache lives in two parallel arrays
 * indexed by icon id. Alerts return to app.panel unless a listener takes over.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Static text, icon, alert and platform-request helpers.
 */
public final class StringUtil {
    public static final String logTag = "mail";
    /**
     * Read once when the class initialises; decodeImage uses it as the message of every decoding
     * failure.
     */
    public static final String DEFAULT_ERROR = Resources.getString(42);

    /**
     * Parallel to iconLoaded and indexed by icon id, so valid ids are 0 to 9; a slot stays null
     * when the load found nothing.
     */
    private static final GraphicsWrapper[] icons = new GraphicsWrapper[10];
    /**
     * Marks that a load was attempted, so a missing icon is not looked up again on every call.
     */
    private static final boolean[] iconLoaded = new boolean[10];

    public static String readField(DataStream stream) {
        return stream.nextValue();
    }

    public static int parseCount(String s) {
        // A non-numeric field throws NumberFormatException to the caller.
        return Integer.parseInt(s);
    }

    public static String afterEquals(String field) {
        // Without '=' indexOf gives -1, so the whole field comes back: "k=v" gives "v", "abc"
        // gives "abc".
        return field.substring(field.indexOf('=') + 1);
    }

    /**
     * Bytes that do not decode throw a RuntimeException carrying DEFAULT_ERROR.
     */
    public static GraphicsWrapper decodeImage(byte[] b) {
        Image image;
        try {
            image = Image.createImage(b, 0, b.length);
        } catch (RuntimeException e) {
            // The platform's exception is dropped; callers only see DEFAULT_ERROR.
            throw new RuntimeException(DEFAULT_ERROR);
        }
        return new GraphicsWrapper(image);
    }

    /** Replaces every token in template by value (null gives ""). */
    public static String format(String template, String value, String token) {
        // The empty-token guard matters: indexOf("", start) returns start, and start would never
        // advance, so the loop would not end.
        if (template == null || token == null || token.length() == 0) {
            return template;
        }
        if (value == null) {
            value = "";
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int i;
        // Matches are replaced left to right without overlap: format("a%sb%s", "X", "%s") appends
        // "aX" with start 3, then "bX" with start 6, then the empty tail, giving "aXbX".
        while ((i = template.indexOf(token, start)) >= 0) {
            sb.append(template.substring(start, i)).append(value);
            start = i + token.length();
        }
        return sb.append(template.substring(start)).toString();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isPrintable(int keyCode) {
        // Printable ASCII from space to '~'; negative soft-key codes and other non-ASCII codes
        // fall outside.
        return keyCode >= 32 && keyCode <= 126;
    }

    public static boolean sameText(String a, String b) {
        // Null matches only null; otherwise the comparison ignores case.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** The text inside "<...>", else the trimmed text. */
    public static String stripBrackets(String s) {
        // Only the first '<' counts, and s must not be null.
        int open = s.indexOf('<');
        if (open >= 0) {
            int close = s.indexOf('>', open + 1);
            // A missing '>' takes the rest: "Ann <a@b>" gives "a@b", "x <y" gives "y".
            return s.substring(open + 1, close >= 0 ? close : s.length()).trim();
        }
        return s.trim();
    }

    public static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /** "tel:" followed by the digits of s; a leading '+' is kept. */
    public static String normalizeAddress(String s) {
        StringBuffer sb = new StringBuffer("tel:");
        String t = trim(s);
        // '+' is kept only as the first character after trimming: "+1 (555) 12" gives
        // "tel:+155512". Null or empty input gives just "tel:".
        if (t.startsWith("+")) {
            sb.append('+');
        }
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String getAppName() {
        return Resources.getString(40);
    }

    public static int centerY(int y, int rowHeight, int itemHeight) {
        // Integer division rounds the offset down: y 10, row 20 and item 11 give 14.
        return y + (rowHeight - itemHeight) / 2;
    }

    public static int cornerRadius(Font2 font) {
        return font.getHeight() / 2;
    }

    /** Fills the box with a vertical gradient from colour top to colour bottom. */
    public static void drawPanel(GraphicsWrapper g, int top, int bottom, int x, int y, int w, int h) {
        for (int i = 0; i < h; i++) {
            int c = 0;
            // Shifts 16, 8 and 0 pick red, green and blue; the top byte is not carried over.
            for (int shift = 16; shift >= 0; shift -= 8) {
                int a = (top >> shift) & 0xFF;
                int b = (bottom >> shift) & 0xFF;
                // Each channel runs linearly from top to bottom. Math.max avoids division by zero
                // when h is 1. For top 0x000000, bottom 0xFF0000 and h 3, red is 0, 127 and 255.
                c |= (a + (b - a) * i / Math.max(1, h - 1)) << shift;
            }
            g.setColor(c);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /** Icon id from "/icon<id>.png", loaded once; null when missing. */
    public static synchronized GraphicsWrapper getIcon(int id) {
        if (id < 0 || id >= icons.length) {
            return null;
        }
        if (!iconLoaded[id]) {
            // The flag is set before loading, so a failed load stays null; synchronized keeps two
            // callers from loading the same id.
            iconLoaded[id] = true;
            Image image = ImageLoader.load("/icon" + id + ".png");
            if (image != null) {
                icons[id] = new GraphicsWrapper(image);
            }
        }
        return icons[id];
    }

    /**
     * An error alert that stays until dismissed. With a listener the alert reports to it and is
     * made current; else it returns to the panel.
     */
    public static void showMessage(App app, String title, String text, CommandListener l) {
        Alert alert = new Alert(title, text, null, AlertType.ERROR);
        // With FOREVER the alert stays until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        Display display = app.getDisplay();
        if (l != null) {
            alert.setCommandListener(l);
            // With its own listener the alert has no screen to return to, so the listener decides
            // what comes next.
            display.setCurrent(alert);
        } else {
            display.setCurrent(alert, app.panel);
        }
    }

    public static void showAlert(App app) {
        showMessage(app, Resources.getString(43), Resources.getString(39), null);
    }

    public static void logError(App app, String tag, Throwable t) {
        Log.error(tag, t);
        String text = t.getMessage();
        if (isBlank(text)) {
            // A blank message falls back to the class name, so the alert always shows some text.
            text = t.getClass().getName();
        }
        showMessage(app, Resources.getString(43), text, null);
    }

    /** Hands url to the platform; quits when the platform asks for it. */
    public static void openBrowser(App app, String url) {
        try {
            // In MIDP, true means the request can only run after the MIDlet exits, so the app
            // quits.
            if (app.platformRequest(url)) {
                app.quit();
            }
        } catch (ConnectionNotFoundException e) {
            // A URL the platform cannot handle is logged and shown as an error alert.
            logError(app, logTag, e);
        }
    }
}
