/*
 * Batches metadata writes for a storage backend: each successful write marks activity and, once
 * per burst, schedules an idle check on a timer. The check waits until writes have stopped for
 * five seconds, capped at twenty seconds after the last flush, then inserts the metadata entry;
 * flushNow cancels any pending check and rewrites the metadata record. On startup setStores reads
 * that record back, rebuilds the entries it lists into their named CacheStores and deletes stored
 * records that were not restored.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class IdleFlushStore extends StorageBackend implements FlushPolicy {
    private static final long IDLE_DELAY  = 5000;
    private static final long MAX_DELAY   = 20000;
    private final Timer timer;
    private final CacheEntry metadata = new MetadataEntry(this, qualify("metadata", null), null);
    /**
     * Set by touch and cleared only by flushNow; while set, further writes only update
     * lastActivity.
     */
    private boolean scheduled = false;
    private TimerTask flushTask = null;
    private long lastActivity = 0;
    private long lastFlush   = 0;

    public IdleFlushStore(ByteSink src, long max) {
        super(src, max);
        timer = new Timer();
        CacheStore.setPriority(metadata, 4);
    }
    /**
     * The timer is cancelled first so no idle check runs during shutdown; flushNow then writes
     * metadata if a check was pending.
     */
    public void close() {
        timer.cancel();
        flushNow();
        super.close();
    }
    public boolean writeEntry(final CacheEntry rec) {
        boolean added = super.writeEntry(rec);
        if (added) touch();
        return added;
    }
    public synchronized void touch() {
        super.touch();
        lastActivity = System.currentTimeMillis();
        if (!scheduled) {
            scheduled = true;
            flushTask = new IdleCheckTask(this);
            timer.schedule(flushTask, IDLE_DELAY);
        }
    }
    /**
     * Example: lastActivity 1000 and now 4000 give wait 2000, so the check runs again in two
     * seconds if the cap allows. Until flushNow has run once, lastFlush is 0, so with a wall-clock
     * now the cap test fails and the first check inserts at once. Inserting does not clear
     * scheduled.
     */
    public synchronized void checkIdle() {
        long now = System.currentTimeMillis();
        if (scheduled) {
            long wait = lastActivity + IDLE_DELAY - now;
            // keep waiting while activity continues, but never beyond MAX_DELAY since the last flush
            if (wait > 0 && now < lastFlush + MAX_DELAY) {
                flushTask = new IdleCheckTask(this);
                timer.schedule(flushTask, wait);
            } else {
                insertEntry(metadata);
                flushTask = null;
            }
        }
    }
    public final long computeQuota(long current, int required, boolean forced) {
        // Integer division: a forced reservation of 5 bytes gives a quota of usedBytes + 2.
        if (forced) return usedBytes + required / 2;
        return current;
    }
    /**
     * Version string first, then each store in array order; setStores checks for the same version.
     * A failed version write is ignored.
     */
    public final byte[] toBytes() {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        final DataOutputStream os = new DataOutputStream(baos);
        try {
            os.writeUTF("1.0");
        } catch(IOException e){}
        for (int i = 0; i < stores.length; i++) {
            stores[i].save(os);
        }
        return baos.toByteArray();
    }
    public final void setStores(Vector keys) {
        super.setStores(keys);
        String metaKey = metadata.key, version;
        // The record holds the version, then for each entry a key, a byte length and that many
        // bytes.
        byte[] pack = sink.read(metaKey);
        Vector res = new Vector();
        if (pack != null) {
            final DataInputStream is = new DataInputStream(new ByteArrayInputStream(pack));
            try {
                version = is.readUTF();
                if ("1.0".equals(version)) {
                    if (metadata.markWritten(sink.findRecord(metaKey))) addUsed(metadata.size);
                    // entries are read until the stream runs out
                    for (;;) {
                        String key = is.readUTF();
                        String keyName = null;
                        int size = is.readInt();
                        // mark, reset and skip move the stream exactly size bytes past the length
                        // field, however much readFrom consumed and also when the entry is
                        // skipped.
                        is.mark(size);
                        // A negative result means the key has no stored record; nothing is then
                        // restored or deleted for it.
                        int stamp = sink.findRecord(key);
                        if (stamp >= 0) {
                            // The part before ':' names the CacheStore that owns the entry.
                            int split = key.indexOf(':');
                            if (split >= 0) {
                                String storeName = key.substring(0, split);
                                CacheStore store = CacheStore.open(storeName);
                                if (store != null && store.isUsable()) {
                                    CacheEntry rec = store.createEntry(key);
                                    // The value from findRecord is kept as the entry's size and
                                    // counted as used bytes.
                                    rec.size = stamp;
                                    rec.readFrom(is);
                                    store.linkBefore(null, rec); // at the tail: the index runs head to tail
                                    addUsed(stamp);
                                    keyName = key;
                                }
                            }
                            // A record that exists but has no usable store is deleted.
                            if (keyName == null) {
                                sink.deleteStore(key);
                            }
                        }
                        is.reset();
                        is.skip(size);
                        if (keyName != null) res.addElement(keyName);
                    }
                } else {
                    // Metadata of another version is discarded, so every prefixed record is
                    // deleted by the sweep below.
                    sink.deleteStore(metaKey);
                }
            } catch (IOException e) {
            } finally {
                AppSettings.closeQuietly(is);
            }
        }
        // drop stored entries that were not restored
        String[] stored = sink.listWithPrefix("");
        for (int i = 0; i < stored.length; i++) {
            String key = stored[i];
            // Only keys with ':' after the first character count as entries; other keys are kept.
            if (key.indexOf(':') > 0 && !res.contains(key)) {
                sink.deleteStore(key);
            }
        }
    }
    /**
     * Only the state change is locked; the metadata rewrite runs outside the lock. Returns at once
     * when no check is pending.
     */
    public final void flushNow() {
        synchronized (this) {
            if (!scheduled) return;
            if (flushTask != null) {
                flushTask.cancel();
                flushTask = null;
            }
            scheduled = false;
            lastFlush = System.currentTimeMillis();
        }
        // Re-adding through super.writeEntry, not this.writeEntry, keeps the flush from touching
        // and scheduling another check.
        evictEntry(metadata);
        metadata.owner = this;
        super.writeEntry(metadata);
    }
}
