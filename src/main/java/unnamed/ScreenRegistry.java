package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Opens named screens and keeps their state in the cache store "scr" under "scr:" plus the name.
 */
public final class ScreenRegistry {
    private static ScreenRegistry registry;
    private ViewPanel panel;

    public static synchronized ScreenRegistry forPanel(ViewPanel panel) {
        if (registry == null) {
            registry = new ScreenRegistry();
        }
        if (panel != null) {
            registry.panel = panel;
        }
        return registry;
    }

    private static CacheStore getStore() {
        return CacheStore.open("scr");
    }

    public static CacheEntry getEntry(String name) {
        CacheStore store = getStore();
        return store != null ? store.findByKey(StorageBackend.qualify(name, store)) : null;
    }

    /**
     * The root shows the home list and reloads it with the saved query and title; "draft" refills
     * and shows the compose form. Other names do nothing.
     */
    public void openScreen(String name) {
        if (ChildSearch.getRoot().equals(name)) {
            ThreadList home = (ThreadList) panel.getPanel(4);
            panel.showPanel(4);
            String query = home.query;
            String title = home.title;
            CacheEntry entry = getEntry(name);
            if (entry != null) {
                String saved = load(name);
                if (!StringUtil.isBlank(saved)) {
                    query = saved;
                }
                title = entry.getString("title", title);
            }
            home.load(query, title);
        } else if ("draft".equals(name)) {
            ((ComposeForm) panel.getPanel(1)).loadDraft();
            panel.showPanel(1);
        }
    }

    /**
     * Replaces the entry of the name with the text as UTF-8; attributes holds name/value pairs.
     */
    public static void save(String name, String text, String[] attributes) {
        CacheStore store = getStore();
        if (store == null) {
            return;
        }
        byte[] data;
        try {
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            data = text.getBytes();
        }
        CacheEntry entry = store.put(name, data);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            entry.setString(attributes[i], attributes[i + 1] != null ? attributes[i + 1] : "");
        }
        store.store(entry);
    }

    /** The text of the entry of the name, or null. */
    public static String load(String name) {
        CacheStore store = getStore();
        byte[] data = store != null ? store.getBytes(StorageBackend.qualify(name, store)) : null;
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    public static void remove(String name) {
        CacheStore store = getStore();
        if (store != null) {
            store.deleteByKey(StorageBackend.qualify(name, store));
        }
    }
}
