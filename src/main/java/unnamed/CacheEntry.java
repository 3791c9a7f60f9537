package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One cache record: its qualified key, list links, the payload until it is written, the stored
 * size and string attributes. The index keeps the attributes, not the payload.
 */
public class CacheEntry {
    public String key;
    public CacheEntry next, prev;
    public DataSource source;
    // bytes stored; -1 not stored
    public int size = -1;
    public StorageBackend owner;
    private Hashtable attributes = new Hashtable();

    // The list sentinel links to itself.
    public CacheEntry(CacheStore store) {
        next = prev = this;
    }

    public CacheEntry(String key, CacheStore store) {
        this.key = key;
    }

    public byte[] getData() {
        DataSource s = source;
        return s != null ? s.getData() : null;
    }

    public boolean markWritten(int slot) {
        size = slot;
        source = null;
        return true;
    }

    public boolean isSaved() {
        return size >= 0;
    }

    public void reset() {
        size = -1;
    }

    public void release() {
        source = null;
    }

    public int getIntAttribute(String name, int def) {
        String value = (String) attributes.get(name);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
        }
        return def;
    }

    public void setIntAttribute(String name, int value) {
        attributes.put(name, String.valueOf(value));
    }

    public String getString(String name, String def) {
        String value = (String) attributes.get(name);
        return value != null ? value : def;
    }

    // A null value removes the attribute.
    public void setString(String name, String value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    /**
     * int count, then count name/value pairs as UTF strings; readFrom reads it back.
     */
    public byte[] getAttributes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (attributes) {
            out.writeInt(attributes.size());
            for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                out.writeUTF(name);
                out.writeUTF((String) attributes.get(name));
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    public void readFrom(DataInputStream in) throws IOException {
        int count = in.readInt();
        Hashtable table = new Hashtable();
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            table.put(name, in.readUTF());
        }
        attributes = table;
    }
}
