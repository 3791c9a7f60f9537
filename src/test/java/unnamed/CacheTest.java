/*
 * Exercises CacheStore on MicroEmulator's RecordStore, where an entry stored under key k in store
 * "t" is kept as "t:k", its bytes written as record 1 of a record store by that name. reopen and
 * restart rebuild the static set of stores between CacheStore.shutdown and CacheStore.start, so
 * every store is constructed before start. put sets an entry's priority between creating it and
 * storing it, and record reads a store's record directly while holding the lock object from
 * openSink. The tests check ordering and replacement, eviction under a shared quota, the
 * ":metadata" index written when idle and at close, the sweep of stray records at start, and the
 * memory-backed store.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The cache on MicroEmulator's record store, with stores of its own beside "scr". */
public class CacheTest extends Harness {
    /** Shuts the cache down and starts it again with "scr" and stores "t" (mode 2), "u" (2), "m" (0). */
    static CacheStore[] reopen() {
        // Clearing every store makes each test start empty even though records from earlier tests
        // persist in the record store.
        CacheStore[] s = restart(true);
        for (int i = 0; i < s.length; i++) {
            s[i].clear();
        }
        return s;
    }

    static CacheStore[] restart(boolean withU) {
        CacheStore.shutdown();
        // The "scr" store is only constructed so that it is registered; it is not returned.
        new CacheStore("scr", 2) {};
        // With withU false the "u" slot is null and no "u" store exists after start, so its
        // leftover records are swept (u:c in the index test).
        CacheStore[] s = {new CacheStore("t", 2) {}, withU ? new CacheStore("u", 2) {} : null, new CacheStore("m", 0) {}};
        CacheStore.start();
        return s;
    }

    static CacheEntry put(CacheStore s, String key, int size, int pri) {
        CacheEntry e = s.put(key, data(size, key));
        // The priority is set before store because store decides eviction and order from it.
        CacheStore.setPriority(e, pri);
        // The result of store is returned; its size is -1 when the entry was refused.
        return s.store(e);
    }

    static byte[] data(int size, String seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is the seed's hashCode plus its index, so data(200, "old") can be
            // recomputed to compare contents.
            b[i] = (byte) (seed.hashCode() + i);
        }
        return b;
    }

    /** The record in MicroEmulator's RecordStore, or null; read between the cache's writes. */
    static byte[] record(String name) throws Exception {
        synchronized (Resources.getStore().openSink()) {
            String[] names = RecordStore.listRecordStores();
            for (int i = 0; names != null && i < names.length; i++) {
                if (names[i].equals(name)) {
                    RecordStore rs = RecordStore.openRecordStore(name, false);
                    // Each record store written by the cache holds one record, numbered 1.
                    byte[] b = rs.getRecord(1);
                    rs.closeRecordStore();
                    return b;
                }
            }
            return null;
        }
    }

    static void write(String name, byte[] b) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        // Writes a record store behind the cache's back, for the start-up sweep to find.
        rs.addRecord(b, 0, b.length);
        rs.closeRecordStore();
    }

    @Test
    public void storesFindsReadsAndDeletes() throws Exception {
        CacheStore t = reopen()[0];
        CacheEntry hi = put(t, "hi", 100, 3);
        CacheEntry old = put(t, "old", 200, 2);
        CacheEntry neu = put(t, "new", 50, 2);
        // Priority 3 comes first, then within priority 2 the newer entry before the older.
        assertArrayEquals(new CacheEntry[] {hi, neu, old}, t.toArray());
        assertSame(old, t.findByKey("t:old"));
        assertEquals(200, t.getEntrySize("t:old"));
        assertNull(old.source);
        assertArrayEquals(data(200, "old"), record("t:old"));
        assertArrayEquals(data(200, "old"), t.getBytes("t:old"));
        // Putting the same key again replaces the entry: the count stays 3 and the bytes are the
        // new 30.
        put(t, "old", 30, 2);
        assertEquals(3, t.toArray().length);
        assertArrayEquals(data(30, "old"), t.getBytes("t:old"));
        t.deleteByKey("t:old");
        assertNull(t.findByKey("t:old"));
        assertNull(record("t:old"));
        t.clear();
        assertEquals(0, t.toArray().length);
        assertNull(record("t:hi"));
    }

    @Test
    public void evictsLowestPrioritiesFirstInProportionAndRefusesWhatCannotFit() throws Exception {
        CacheStore[] s = reopen();
        CacheStore t = s[0], u = s[1];
        StorageBackend b = t.backend;
        // The quota leaves 1000 bytes free, so five 200-byte entries fill it exactly.
        b.setQuota(b.usedBytes + 1000);
        put(t, "old", 200, 2);
        put(t, "new", 200, 2);
        put(t, "low", 200, 1);
        put(u, "low", 200, 1);
        put(u, "high", 200, 3);
        // full: each store gives up its priority-1 entry for the 300 missing
        put(u, "big", 300, 3);
        // Evicted entries leave both the index and the record store.
        assertNull(t.findByKey("t:low"));
        assertNull(record("t:low"));
        assertNull(record("u:low"));
        assertEquals(300, u.getEntrySize("u:big"));
        // full again: the priority-1 entry is not enough, so the oldest priority-2 one goes too
        put(t, "low", 100, 1);
        // Before this put the use is t:old 200, t:new 200, u:high 200, u:big 300 and t:low 100, so
        // 1000 of 1000; the returned size 120 shows it was stored.
        assertEquals(120, put(t, "more", 120, 2).size);
        assertNull(record("t:low"));
        assertNull(record("t:old"));
        assertEquals(200, t.getEntrySize("t:new"));
        assertEquals(2, u.toArray().length);
        // more than all priority-1 and -2 bytes: refused, nothing evicted
        CacheEntry huge = put(t, "huge", 700, 2);
        assertEquals(-1, huge.size);
        assertNull(record("t:huge"));
        // Free is 1000 - (200 + 120 + 200 + 300) = 180 and evictable priority-2 bytes are 200 +
        // 120 = 320, so 500 is short of 700 and both stay.
        assertEquals(320, t.getEntrySize("t:new") + t.getEntrySize("t:more"));
        assertEquals(2, u.toArray().length);
    }

    @Test
    public void indexWrittenWhenIdleAndAtCloseRestoresEntriesAndSweeps() throws Exception {
        CacheStore[] s = reopen();
        CacheEntry a = s[0].put("idle", data(10, "a"));
        // The string is set before store so it is saved with the entry in the index.
        a.setString("subj", "Hello");
        CacheStore.setPriority(a, 3);
        s[0].store(a);
        put(s[1], "c", 30, 2);
        put(s[2], "mem", 40, 2);
        long start = System.currentTimeMillis();
        assertFalse(indexHas("t:idle"));
        waitFor(() -> indexHas("t:idle"));
        // At least 4.9 seconds passed before the index held the key, so it was written after an
        // idle wait rather than at store.
        assertTrue(System.currentTimeMillis() - start >= 4900);
        put(s[0], "late", 20, 3);
        // t:orphan has a store's prefix but no entry and zz:x an unknown prefix; keep has no colon
        // and :own starts with one, and those two are left alone below.
        write("t:orphan", new byte[5]);
        write("zz:x", new byte[5]);
        write("keep", new byte[5]);
        write(":own", new byte[5]);
        // t:late was not yet in a written index; closing at shutdown writes it, so it comes back
        // after start.
        s = restart(false);
        CacheEntry[] all = s[0].toArray();
        assertEquals(2, all.length);
        assertEquals("t:late", all[0].key);
        assertEquals("Hello", all[1].getString("subj", null));
        assertEquals(3, CacheStore.getPriority(all[1]));
        assertArrayEquals(data(10, "a"), s[0].getBytes("t:idle"));
        // The memory store keeps nothing across a restart.
        assertEquals(0, s[2].toArray().length);
        for (String gone : new String[] {"u:c", "t:orphan", "zz:x"}) {
            assertNull(gone, record(gone));
        }
        assertNotNull(record("keep"));
        assertNotNull(record(":own"));
        put(s[0], "after", 50, 2);
        CacheStore.flushAll();
        // Used bytes count only t's entries, 10 + 20 + 50, plus the index record itself.
        assertEquals(10 + 20 + 50 + record(":metadata").length, s[0].backend.usedBytes);
    }

    static boolean indexHas(String key) {
        try {
            byte[] i = record(":metadata");
            // ISO-8859-1 maps each byte to one char, so a key can be found with contains.
            return i != null && new String(i, "ISO-8859-1").contains(key);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void memoryStoreBudgetFromFreeMemoryAndShrink() throws Exception {
        CacheStore m = reopen()[2];
        StorageBackend b = m.backend;
        // A store made with mode 0 is backed by MemoryCache.
        assertTrue(b instanceof MemoryCache);
        Runtime r = Runtime.getRuntime();
        r.gc();
        // Room is judged against free memory: half of it fits, the whole maximum does not.
        assertTrue(b.hasRoom(r.freeMemory() / 2, 3));
        assertFalse(b.hasRoom(r.maxMemory(), 3));
        put(m, "low", 300, 1);
        put(m, "high", 300, 2);
        // The memory store writes no record.
        assertNull(record("m:low"));
        ((MemoryCache) b).shrinkToHalf();
        assertNull(m.findByKey("m:low"));
        assertArrayEquals(data(300, "high"), m.getBytes("m:high"));
    }
}
