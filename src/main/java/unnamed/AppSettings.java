package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

public class AppSettings {
    private static AppSettings single;

    /** Synthetic select key, sent for taps and by the select command of the attachment list. */
    public static int keySelect = 10;
    /** Soft keys as lcdui commands instead of drawn labels. */
    public static boolean useNativeCommands = false;

    public static synchronized AppSettings instance() {
        if (single == null) {
            single = new AppSettings();
        }
        return single;
    }

    public static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** Reads in to its end. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    /** True for the select key: keySelect or any key whose game action is FIRE. */
    public boolean matches(Canvas c, int keyCode) {
        if (keyCode == keySelect) {
            return true;
        }
        if (c == null) {
            return false;
        }
        try {
            return c.getGameAction(keyCode) == Canvas.FIRE;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Small fonts are the default and nothing switches them. */
    public boolean useLargeText() {
        return false;
    }
}
