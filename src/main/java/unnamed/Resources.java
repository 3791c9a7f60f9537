/*
 * Serves as the settings singleton and as a ByteSink. getStore builds the singleton once, reading
 * six booleans from record "Settings" through RecordReader and the shared sink; saveSettings
 * writes them back in the same order. The sink from openSink is one static RecordEntry shared by
 * all instances, while the ByteSink methods of an instance work on its own table, or in load and
 * save on its backing entry when one is set. The string table is read lazily once from /strings,
 * and the glyph constructor cuts an image into equal-width cells, one per character.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Platform object: a record sink (an in-memory table, or write-through to a RecordEntry), the
 * settings, the string table, app properties and the key-glyph strip.
 */
public final class Resources implements ByteSink {
    public static String homeLabel;
    public static boolean noKeyChars = false;
    public static boolean rightToLeft = false;

    private static Resources store;
    private static ByteSink sink;
    private static GraphicsWrapper imageFactory;
    private static Hashtable strings;

    public boolean autoSync, hideImages, saveLogin, secure, showWarnings, syncEnabled;

    private final Hashtable table = new Hashtable();
    private ByteSink backing;
    private Image glyphs;
    private String glyphChars;
    private int cellWidth, cellHeight;

    public Resources(boolean a, boolean b, boolean c) {
    }

    /**
     * With a backing entry, load and save go to it instead of this object's table.
     */
    public Resources(RecordEntry backing) {
        this.backing = backing;
    }

    // One equal-width cell per character of chars, left to right.
    public Resources(String path, String chars) {
        // A 60-px strip with chars "*#0" gives 20-px cells; leftover pixels from the integer
        // division are ignored. A missing image or empty chars leaves cellWidth 0, so hasGlyph is
        // false.
        glyphs = ImageLoader.load(path);
        glyphChars = chars;
        if (glyphs != null && chars.length() > 0) {
            cellWidth = glyphs.getWidth() / chars.length();
            cellHeight = glyphs.getHeight();
        }
    }

    /**
     * The singleton, with the settings read from record "Settings" (secure defaults to true).
     */
    public static synchronized Resources getStore() {
        // Synchronized so concurrent first calls read the record once. secure is set before
        // reading, so a missing record leaves it true.
        if (store == null) {
            store = new Resources(false, false, false);
            store.secure = true;
            DataInput in = RecordReader.open("Settings");
            if (in != null) {
                // The read order must match saveSettings' write order; on a short record, fields
                // read before the IOException keep their values and the rest stay false.
                try {
                    store.hideImages = in.readBoolean();
                    store.saveLogin = in.readBoolean();
                    store.showWarnings = in.readBoolean();
                    store.syncEnabled = in.readBoolean();
                    store.autoSync = in.readBoolean();
                    store.secure = in.readBoolean();
                } catch (IOException e) {
                }
            }
        }
        return store;
    }

    /**
     * Static, so every Resources instance shares the same sink.
     */
    public synchronized ByteSink openSink() {
        if (sink == null) {
            sink = new RecordEntry();
        }
        return sink;
    }

    public synchronized GraphicsWrapper getImageFactory() {
        if (imageFactory == null) {
            imageFactory = new GraphicsWrapper();
        }
        return imageFactory;
    }

    private static String getProperty(String name) {
        App app = GraphicsWrapper.getSurface();
        return app != null ? app.getAppProperty(name) : null;
    }

    /**
     * Surrounding spaces are trimmed, so " 12 " gives 12; a missing or non-numeric property gives
     * def.
     */
    public int getSetting(String name, int def) {
        String value = getProperty(name);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
            }
        }
        return def;
    }

    /**
     * Matches "true" or "false" in any case with spaces trimmed; any other value, such as "yes",
     * gives def.
     */
    public static boolean getFlag(String name, boolean def) {
        String value = getProperty(name);
        if (value != null) {
            value = value.trim().toLowerCase();
            if (value.equals("true")) {
                return true;
            }
            if (value.equals("false")) {
                return false;
            }
        }
        return def;
    }

    /**
     * Text of the id in /strings (lines id=text, '#' comments), or "[id]" when missing.
     */
    public static String getString(int id) {
        // An id with no line in /strings, such as 264 without "264=...", yields "[264]".
        String text = (String) loadStrings().get(new Integer(id));
        return text != null ? text : "[" + id + "]";
    }

    private static synchronized Hashtable loadStrings() {
        if (strings == null) {
            // The table is assigned before reading, so after a read failure it stays empty and
            // later calls do not retry.
            strings = new Hashtable();
            InputStream in = Resources.class.getResourceAsStream("/strings");
            if (in != null) {
                try {
                    String all = new String(AppSettings.readAll(in), "UTF-8");
                    int start = 0;
                    while (start < all.length()) {
                        int end = all.indexOf('\n', start);
                        if (end < 0) {
                            end = all.length();
                        }
                        addString(all.substring(start, end));
                        // A last line without '\n' ends at the string's end, so it is still added.
                        start = end + 1;
                    }
                } catch (IOException e) {
                    Log.error("strings", e);
                } finally {
                    AppSettings.closeQuietly(in);
                }
            }
        }
        return strings;
    }

    private static void addString(String line) {
        // Dropping a trailing '\r' lets CRLF files parse like LF files.
        if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
        }
        int eq = line.indexOf('=');
        // eq <= 0 rejects lines with no '=' or an empty key. The text after the first '=' is kept
        // untrimmed, so "12= Hi=x" maps 12 to " Hi=x"; non-numeric keys are dropped and a repeated
        // id keeps the later line.
        if (line.startsWith("#") || eq <= 0) {
            return;
        }
        try {
            strings.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1));
        } catch (NumberFormatException e) {
        }
    }

    public static String getLanguage() {
        return System.getProperty("microedition.locale");
    }

    public static boolean isEditKey(int k) {
        return StringUtil.isPrintable(k);
    }

    // True when the key will reach the focused field.
    public boolean handleKey(ViewPanel p, int k) {
        // True when the key matches AppSettings' fire key for the panel or is printable.
        return AppSettings.instance().matches(p, k) || isEditKey(k);
    }

    public void setSyncEnabled(boolean on) {
        syncEnabled = on;
    }

    public void saveSettings(boolean flush) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Six booleans, one byte each, in the order getStore reads them.
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(hideImages);
            out.writeBoolean(saveLogin);
            out.writeBoolean(showWarnings);
            out.writeBoolean(syncEnabled);
            out.writeBoolean(autoSync);
            out.writeBoolean(secure);
            out.flush();
            openSink().save("Settings", bytes.toByteArray());
        } catch (IOException e) {
            Log.error("Settings", e);
        }
        if (flush) {
            flush();
        }
    }

    public boolean hasGlyph(char c) {
        return glyphs != null && cellWidth > 0 && glyphChars.indexOf(c) >= 0;
    }

    public int glyphWidth(char c) {
        return hasGlyph(c) ? cellWidth : 0;
    }

    public int glyphHeight(char c) {
        return hasGlyph(c) ? cellHeight : 0;
    }

    public void drawGlyph(char c, GraphicsWrapper g, int x, int y) {
        if (hasGlyph(c)) {
            // The source x is the character's first index times the cell width, so a repeated
            // character always draws its first cell.
            g.graphics.drawRegion(glyphs, glyphChars.indexOf(c) * cellWidth, 0, cellWidth, cellHeight,
                    Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public byte[] read(String name) {
        return (byte[]) table.get(name);
    }

    public int write(byte[] data, String name) {
        // Null is stored as an empty array, so the returned length is then 0.
        if (data == null) {
            data = new byte[0];
        }
        table.put(name, data);
        return data.length;
    }

    public int writeRecords(byte[] data, String name) throws StoreException {
        return write(data, name);
    }

    public int findRecord(String name) {
        byte[] data = read(name);
        // -1 means absent; an empty record gives 0.
        return data != null ? data.length : -1;
    }

    /**
     * Returns true whether or not the name existed.
     */
    public boolean deleteStore(String name) {
        table.remove(name);
        return true;
    }

    public void deleteWithPrefix(String prefix) {
        // Names are collected first, so entries are not removed from the table while its key
        // enumeration is being walked.
        String[] names = listWithPrefix(prefix);
        for (int i = 0; i < names.length; i++) {
            table.remove(names[i]);
        }
    }

    public String[] listWithPrefix(String prefix) {
        Vector found = new Vector();
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (name.startsWith(prefix)) {
                found.addElement(name);
            }
        }
        String[] names = new String[found.size()];
        found.copyInto(names);
        return names;
    }

    public byte[] load(String name) {
        // When set, the backing entry is read and this object's table is not consulted.
        return backing != null ? backing.read(name) : read(name);
    }

    public boolean save(String name, byte[] data) {
        ByteSink target = backing != null ? backing : this;
        // Null data deletes the record; otherwise true when write reports a non-negative length.
        if (data == null) {
            return target.deleteStore(name);
        }
        return target.write(data, name) >= 0;
    }

    // Nothing to do: RMS commits when a store closes.
    public void flush() {
    }
}
