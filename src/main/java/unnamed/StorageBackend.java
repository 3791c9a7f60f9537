/*
 * Serves three jobs, chosen by constructor: timing probes that write and read throwaway
 * "mailtest:" records and log each result as short text, a quota-bound cache backend that writes
 * entries to a sink and evicts from its stores by priority when space runs short, and a Font2
 * wrapper that shifts drawing by offsets measured from rendered pixels. The probes need random,
 * names and probes from the no-argument constructor, the Font2 methods need font from the
 * three-argument one, and the cache methods need the sink-and-size one plus setStores and manager.
 * writeEntry also counts writes in widthPad and heightPad, which needsRebuild and getHeight read.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public class StorageBackend implements Font2 {
    private static String salt = "";

    private static final int[] SIZES = {100, 1000, 50000};
    private static final int[] DELAYS = {5000, 10000, 25000};

    public static int[] colors = {26652, 7931417, 5968020, 13142272, 13369440, 33681, 38022, 12124216, 8676864, 3342489};

    private Font2 font;
    private int baseOffset, descent;
    private int widthPad, heightPad;
    /**
     * quota and usedBytes are byte counts; hasRoom treats quota - usedBytes as free space.
     */
    private long quota;
    public long usedBytes;
    private long[] storeSizes;
    private Random random;
    private Vector names;
    private Vector probes;
    /**
     * Chance per thousand that maybeProbe runs a probe; the default 10 gives about one run in 100
     * calls.
     */
    private static int cleanupChance = 10;

    public CacheStore[] stores;
    public CacheManager manager;
    public ByteSink sink;

    /**
     * Every probe record name starts with "mailtest:", so maybeProbe's
     * sink.deleteWithPrefix("mailtest:") removes them all.
     */
    private static String fileName(int index) {
        return "mailtest:f:" + String.valueOf(index);
    }

    /**
     * recordName(5000) gives "mailtest:5000".
     */
    private static String recordName(int size) {
        return "mailtest:" + String.valueOf(size);
    }

    /**
     * keyFor("fw") gives "fw10x100", whose 10 and 100 match the record count and size in
     * probeFlush.
     */
    private static String keyFor(String name) {
        return name + String.valueOf(10) + 'x' + String.valueOf(100);
    }


    private static String withIndex(String prefix, int index) {
        return prefix + String.valueOf(index);
    }

    /**
     * Prefixes the store name and a colon, or just a colon when store is null, so "k" gives
     * "inbox:k" or ":k".
     */
    public static String qualify(String key, CacheStore store) {
        return (store != null ? store.name : "") + ':' + key;
    }

    /**
     * Milliseconds spent on 100,000 calls to Random.nextInt; runProbes compares this CPU-bound
     * baseline with the same loop run beside a storage thread.
     */
    private static long spinTime() {
        long start = System.currentTimeMillis();
        Random r = new Random();
        for (int j = 0, i = 100000; j < i; j++) {
            r.nextInt();
        }
        return System.currentTimeMillis() - start;
    }

    private byte[] randomBytes(int count) {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) {
            data[i] = (byte) random.nextInt();
        }
        return data;
    }

    /**
     * Joins entries with '-', so ["ub:a", "w100:zz"] gives "ub:a-w100:zz"; no entries gives "".
     */
    public String joinNames() {
        StringBuffer buf = new StringBuffer();
        int count = names.size();
        for (int i = 0; i < count; i++) {
            String name = (String) names.elementAt(i);
            if (i > 0) {
                buf.append('-');
            }
            buf.append(name);
        }
        return buf.toString();
    }

    /**
     * Entries look like name:value; 1295 ms under "w100" becomes "w100:zz", and a failure code -1
     * becomes "w100:-1".
     */
    private void appendTiming(String name, long elapsed) {
        StringBuffer buf = new StringBuffer();
        buf.append(name);
        buf.append(':');
        // Use base-36 radix to shorten the number
        buf.append(Long.toString(elapsed, 36));
        names.addElement(buf.toString());
    }

    /**
     * Returns the text after the first colon; with no colon indexOf gives -1 and the whole string
     * comes back.
     */
    public static String afterColon(String name) {
        int colon = name.indexOf(':');
        return name.substring(colon + 1);
    }

    public static int[] getSizes() {
        return SIZES;
    }

    public static int[] getDelays() {
        return DELAYS;
    }

    public static ByteSink sinkOf(StorageBackend backend) {
        return backend.sink;
    }

    public static void setCleanupChance(int chance) {
        cleanupChance = chance;
    }

    /**
     * Registers four background tasks; maybeProbe picks among them at random, so the list must not
     * be empty.
     */
    public StorageBackend() {
        random = new Random();
        names = new Vector();
        probes = new Vector();
        sink = Resources.getStore().openSink();

        probes.addElement(new RecordEntry(this));
        probes.addElement(new CleanupProbe(this));
        probes.addElement(new SyncProbe(this));
        probes.addElement(new WriteProbe(this));
    }

    /**
     * Quota never starts below 256 bytes, the same floor setQuota and reserve keep.
     */
    public StorageBackend(ByteSink store, long size) {
        sink = store;
        quota = Math.max(size, 256);
    }

    /**
     * Metrics come from the record called name; when RecordReader returns null or a read fails,
     * the font is measured again, which also saves the record.
     */
    public StorageBackend(Font2 font, String name, int widthPad, int heightPad) {
        this.font = font;
        this.widthPad = widthPad;
        this.heightPad = heightPad;
        DataInput input = RecordReader.open(name);
        if (input == null) {
            measureFont(name);
            return;
        }
        try {
            baseOffset = input.readByte();
            descent = input.readByte();
        } catch (IOException e) {
            measureFont(name);
        }
    }

    /**
     * touch and close do nothing in the base class.
     */
    public void touch() {
    }

    public void close() {
    }

    // Hook: writes pending data now; the base class has none
    public void flushNow() {
    }

    // Extension point: the base class grants no storage
    public long computeQuota(long current, int required, boolean forced) {
        return 0L;
    }

    /**
     * Runs with chance cleanupChance per thousand: it commits one probe task picked at random,
     * then deletes every record whose name starts with "mailtest:".
     */
    public void maybeProbe() {
        final int roll = Math.abs(random.nextInt());
        if (roll % 1000 < cleanupChance) {
            int i = Math.abs(random.nextInt()) % probes.size();
            ((BackgroundTask) probes.elementAt(i)).commit();
            sink.deleteWithPrefix("mailtest:");
        }
    }

    // Measures a busy loop while a record is written and then read on another thread
    public static void runProbes(StorageBackend probe) {

        // A baseline spin comes first, logged as "ub"; each later spin runs while one helper
        // thread works on the same 5000-byte record, and each thread is joined before the next
        // starts, so they never overlap. An interrupted join is ignored and the run continues.
        String name = recordName(5000);
        byte[] buf = probe.randomBytes(5000);
        probe.appendTiming("ub", spinTime());

        Thread writer = new Thread(new RecordEntry(probe, name, buf));
        writer.start();
        long elapsed = spinTime();
        probe.appendTiming(withIndex("uw", 5000), elapsed);
        try {
            writer.join();
        } catch (InterruptedException e) {
        }

        Thread reader = new Thread(new WriteProbe(probe, name));
        reader.start();
        long readElapsed = spinTime();
        probe.appendTiming(withIndex("ur", 5000), readElapsed);
        try {
            reader.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * For each size v, writes v random bytes to "mailtest:v" and reads them back, logging "wv" and
     * "rv". A negative write result is logged as that code instead of a time, and a null read as
     * -1; sizes {100} log w100 then r100. Records stay until maybeProbe deletes the prefix.
     */
    public static void probeWrites(StorageBackend probe, int[] sizes) {

        for (int i = 0, len = sizes.length; i < len; i++) {

            int v = sizes[i];
            String k = withIndex("w", v);
            String name = recordName(v);
            byte[] buf = probe.randomBytes(v);
            long start = System.currentTimeMillis();
            int e = probe.sink.write(buf, name);
            long end = System.currentTimeMillis();
            long elapsed = e >= 0 ? end - start : e;
            probe.appendTiming(k, elapsed);

            k = withIndex("r", v);
            name = recordName(v);
            start = System.currentTimeMillis();
            buf = probe.sink.read(name);
            end = System.currentTimeMillis();
            elapsed = buf != null ? end - start : -1;
            probe.appendTiming(k, elapsed);
        }
    }

    public static void probeFlush(StorageBackend probe) {


        // Ten records of 100 bytes, matching the 10x100 in the log keys.
        final int count = 10;

        final int size = 100;
        final String fw = keyFor("fw");
        final String fr = keyFor("fr");

        long e;
        // A StoreException replaces the total time with its code; reads are timed only when that
        // value is not negative.
        try {
            long start = System.currentTimeMillis();
            for (int i = 0; i < count; ++i) {
                byte[] buf = probe.randomBytes(size);
                String name = fileName(i);
                probe.sink.writeRecords(buf, name);
            }
            long end = System.currentTimeMillis();
            e = end - start;
        } catch (StoreException ex) {
            e = ex.code;
        }
        long readElapsed;
        if (e >= 0) {
            long start = System.currentTimeMillis();
            for (int i = 0; i < count; ++i) {
                String name = fileName(i);
                byte[] buf = probe.sink.read(name);
                // One missing record logs the read as -1 and returns early; both keys are still
                // logged, write first.
                if (buf == null) {
                    readElapsed = -1;
                    probe.appendTiming(fw, e);
                    probe.appendTiming(fr, readElapsed);
                    return;
                }
            }
            long end = System.currentTimeMillis();
            readElapsed = end - start;
        } else {
            readElapsed = -1;
        }

        probe.appendTiming(fw, e);

        probe.appendTiming(fr, readElapsed);
    }

    // Renders a sample string to find the rows that glyphs actually cover
    private void measureFont(String name) {

        String language = Resources.getLanguage();
        String inputText;

        if (language != null) {

            // Language tags starting with zh, and ja and ko, draw the escaped sample; any other
            // language, or none, draws letters that reach above and below the line.
            if (language.startsWith("zh") || language.equals("ja")) {
                inputText = "\u5bb5\u6e05\u8511Ag$" + salt;
            } else if (language.equals("ko")) {
                inputText = "\u5bb5\u6e05\u8511Ag$" + salt;
            } else {
                inputText = "ATbdqyg$" + salt;
            }
        } else {
            inputText = "ATbdqyg$" + salt;
        }

        int[] pixels;
        int width = font.stringWidth(inputText) + 20;
        int height = font.getHeight() + 20;
        GraphicsWrapper buf = Resources.getStore().getImageFactory().createBlank(width, height);
        GraphicsWrapper g = buf.getOffscreen();
        g.setFont(font);
        // The background is the text colour with every RGB bit flipped, so any drawn pixel differs
        // from it; the first pixel of the still blank top row becomes the reference.
        g.setColor(font.getColorValue() ^ 0xffffff);
        g.fillRect(0, 0, width, height);
        pixels = new int[width + 1];
        buf.getRgb(pixels, 0, width, 0, 0, width, 1);

        int bg = pixels[0];

        g.setColor(font.getColorValue());
        // Text is drawn 10 pixels down, the same 10 subtracted from the first inked row below,
        // inside a 20-pixel margin.
        g.drawText(inputText, 3, 10);

        int firstPixelRow = 127;
        int lastPixelRow = 0;
        // Scans every row for any pixel unlike the background, keeping the first and last rows
        // that have one.
        for (int y = 0; y < height; ++y) {
            buf.getRgb(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; ++x) {
                if (pixels[x] != bg) {
                    firstPixelRow = firstPixelRow < y ? firstPixelRow : y;
                    lastPixelRow = y;
                }
            }
        }

        // baseOffset is how far the ink starts below the drawing y, and descent counts inked rows.
        // Ink on rows 12 to 27 gives 2 and 16; with no ink at all the start values remain, giving
        // 117 and -126.
        baseOffset = firstPixelRow - 10;
        descent = lastPixelRow - firstPixelRow + 1;

        // Both are stored as single bytes, which the constructor reads back with readByte, so each
        // must fit -128 to 127.
        byte[] data = new byte[2];
        data[0] = (byte) baseOffset;
        data[1] = (byte) descent;

        ByteSink store = Resources.getStore().openSink();
        store.save(name, data);
    }

    /**
     * Ink height plus both pads.
     */
    public int getHeight() {
        return descent + heightPad + widthPad;
    }

    /**
     * Moves a y so the ink's first row lands widthPad pixels below it: with baseOffset 2 and
     * widthPad 1, y 20 becomes 19.
     */
    private int adjust(int y) {
        return y - baseOffset + widthPad;
    }

    public int getBaseline() {
        return adjust(font.getBaseline());
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    public void drawString(GraphicsWrapper g, String s, int x, int y) {
        y = adjust(y);
        font.drawString(g, s, x, y);
    }

    public int getColorValue() {
        return font.getColorValue();
    }

    /**
     * Asks computeQuota for a new quota and keeps it only when it is at least 256; the base
     * computeQuota returns 0, so here this throws IllegalStateException, and writeEntry needs a
     * subclass that grants space.
     */
    private void reserve(int required, boolean forced) {
        long newQuota = computeQuota(quota, required, forced);

        if (newQuota < 256) {
            throw new IllegalStateException("quota too small");
        }

        quota = newQuota;

    }

    /**
     * Raises q to at least 256, then calls hasRoom with 0 bytes, so when usedBytes already exceeds
     * the new quota, stores evict from priorities 1 to 3: quota 1000 with 1500 used asks for 500
     * bytes. setStores must have run by then.
     */
    public final void setQuota(long q) {
        quota = Math.max(q, 256);
        hasRoom(0, 3);
    }

    /**
     * A negative size means nothing is stored, so nothing is deleted. On success usedBytes drops
     * by the size; running out of memory while deleting returns false and leaves the count alone.
     */
    public final boolean evictEntry(CacheEntry entry) {
        int size = entry.size;

        if (size >= 0) {
            try {
                sink.deleteStore(entry.key);
                addUsed(-size);
                return true;
            } catch (OutOfMemoryError e) {
            }
        }

        return false;
    }

    /**
     * Returns the new total.
     */
    public final long addUsed(long delta) {
        return usedBytes += delta;
    }

    /**
     * Must run before hasRoom, which uses storeSizes as one scratch slot per store.
     */
    public void setStores(Vector stores) {
        this.stores = new CacheStore[stores.size()];
        stores.copyInto(this.stores);

        // Each store is pointed back at this backend.
        for (int i = 0; i < this.stores.length; i++) {
            this.stores[i].backend = this;
        }

        storeSizes = new long[this.stores.length];
    }

    /**
     * Only entries already saved are reported to the manager as removed, while insertEntry reports
     * every add; manager must be assigned before either runs.
     */
    public final void removeFromManager(CacheEntry entry) {
        if (entry.isSaved()) {
            manager.record(entry, false);
        }
    }

    public final void insertEntry(CacheEntry entry) {
        manager.record(entry, true);
    }

    /**
     * Data held by the entry wins; otherwise it is read from the sink by key, timed for
     * diagnostics only when the read returns bytes. Null comes back when neither has it.
     */
    public final byte[] readEntry(CacheEntry entry) {
        byte[] buffer = entry.getData();
        if (buffer == null) {
            long start = System.currentTimeMillis();
            buffer = sink.read(entry.key);
            if (buffer != null && Diagnostics.isEnabled()) {
                Diagnostics.record("rr", System.currentTimeMillis() - start, "sz", buffer.length);
            }
        }
        return buffer;
    }

    /**
     * An entry without data returns false without reset. Each pass checks hasRoom for the entry's
     * size at its priority first; a write result of -2 forces a larger quota and retries, and any
     * other negative result stops.
     */
    public boolean writeEntry(CacheEntry entry) {
        byte[] data = entry.getData();
        if (data == null) {
            return false;
        }
        int size = data.length;
        reserve(size, false);
        final int required = CacheStore.getPriority(entry);
        while (hasRoom(size, required)) {
            long start = System.currentTimeMillis();
            int slot = sink.write(data, entry.key);
            if (slot < 0) {
                if (slot == -2) {
                    reserve(size, true);
                    continue;
                }
                break;
            }
            long end = System.currentTimeMillis();
            long elapsed = end - start;

            // Only writes of at most 1000 bytes are counted: over 500 ms adds to heightPad,
            // otherwise to widthPad; needsRebuild compares the two.
            if (size <= 1000) {
                if (elapsed > 500) {
                    heightPad++;
                } else {
                    widthPad++;
                }
            }
            // Diagnostics skip sinks that are Resources instances.
            if (!(sink instanceof Resources) && Diagnostics.isEnabled()) {
                Diagnostics.record("rw", elapsed, "sz", data.length, "tt", 0);
            }

            // When markWritten accepts the slot, the write result is added to usedBytes; a refused
            // slot has its record deleted.
            if (entry.markWritten(slot)) {
                addUsed(slot);
                return true;
            }

            sink.deleteStore(entry.key);
            break;
        }

        // Every failing path after a write attempt ends here, clearing the entry before returning
        // false.
        entry.reset();

        return false;
    }

    /**
     * False only once the pads sum to at least ten and the fast count does not exceed the slow
     * one: 3 fast and 7 slow give false, 6 fast and 4 slow give true, and nine writes of any kind
     * give true.
     */
    public final boolean needsRebuild() {
        return !(heightPad + widthPad >= 10 && widthPad <= heightPad);
    }

    /**
     * Only saved entries are evicted.
     */
    public final boolean evictIfAllowed(CacheEntry entry) {
        return entry.isSaved() && evictEntry(entry);
    }

    /**
     * missing is how far bytes exceeds free quota; zero or less returns true at once. Otherwise
     * levels 1, 2 and on up to required are summed until they cover missing, and each store then
     * evicts its share, rounded up: missing 300 with stores holding 200 and 400 gives total 600
     * and slices 100 and 200. Returns false when the levels or the evictions fall short.
     */
    public final synchronized boolean hasRoom(long bytes, int required) {
        long capacity = quota - usedBytes;
        long missing = bytes - capacity;
        if (missing > 0) {
            int priority = 1;
            long total = 0;

            while (priority <= required && total < missing) {


                for (int i = 0; i < stores.length; i++) {
                    long size = stores[i].getSizeOfPriority(priority);
                    // The store's sizes of every level summed so far, like the total.
                    storeSizes[i] = (priority == 1 ? 0 : storeSizes[i]) + size;
                    total += size;
                }
                ++priority;
            }

            if (total < missing) {
                return false;
            }

            long freeSpace = 0;
            for (int i = 0; i < stores.length; i++) {
                int slice = (int) ((missing * storeSizes[i] + (total - 1)) / total);
                if (slice > 0) {
                    // evict receives a priority one above the last level summed, because the loop
                    // increments it after each level.
                    freeSpace += stores[i].evict(slice, priority);
                }
            }
            if (freeSpace < missing) {
                return false;
            }
        }
        return true;
    }

}
