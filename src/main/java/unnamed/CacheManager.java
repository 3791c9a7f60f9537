/*
 * Keeps a registry of named stores and writes the cache in the background. start splits the stores
 * between the flash and memory backends and starts the writer thread. record queues an entry, or
 * drops it. The writer takes queued entries in order and calls flushNow on each one's owner
 * backend, sleeping pause ms between writes. close clears the writer reference and wakes the
 * thread so that it exits, then closes both backends. The store list is guarded by this object,
 * and the queue and writer by the queue's monitor.
 */
package unnamed;

import java.util.Vector;

/**
 * Registers the cache stores, splits them between the flash and memory backends at start, and
 * runs the writer thread that flushes queued entries' owners one at a time.
 */
public final class CacheManager implements Runnable {
    /**
     * started is set by start; enabled takes the flash backend's needsRebuild result.
     */
    public boolean started, enabled;
    private final StorageBackend flash, memory;
    private final Vector stores = new Vector();
    /**
     * Pending entries, first in first out, each held at most once.
     */
    private final Vector queue = new Vector();
    /**
     * The current writer thread; run exits once this no longer refers to it, which is how close
     * stops it.
     */
    private Thread writer;
    private int pause;

    public CacheManager(StorageBackend flash, StorageBackend memory) {
        this.flash = flash;
        this.memory = memory;
    }

    public synchronized void register(CacheStore store) {
        stores.addElement(store);
    }

    public synchronized CacheStore getStore(String name) {
        for (int i = 0; i < stores.size(); i++) {
            CacheStore store = (CacheStore) stores.elementAt(i);
            // The first store with the name wins if names repeat.
            if (store.name.equals(name)) {
                return store;
            }
        }
        return null;
    }

    /**
     * Usable stores go to flash, the rest to memory; pause is the time in ms between two writes.
     */
    public void start(int pause) {
        // The lists are built under the lock and handed to the backends outside it.
        Vector usable = new Vector();
        Vector rest = new Vector();
        synchronized (this) {
            started = true;
            enabled = flash.needsRebuild();
            for (int i = 0; i < stores.size(); i++) {
                CacheStore store = (CacheStore) stores.elementAt(i);
                if (store.isUsable()) {
                    usable.addElement(store);
                } else {
                    rest.addElement(store);
                }
            }
            this.pause = pause;
        }
        flash.manager = this;
        memory.manager = this;
        flash.setStores(usable);
        memory.setStores(rest);
        synchronized (queue) {
            // Assigned before start and under the queue lock, so the new thread sees itself as the
            // writer; a second start replaces the writer, and the old thread returns when it next
            // wakes.
            writer = new Thread(this);
            writer.start();
        }
    }

    public void record(CacheEntry e, boolean add) {
        synchronized (queue) {
            // Removing first keeps each entry once and moves a re-recorded entry to the end; with
            // add false the entry is only dropped.
            queue.removeElement(e);
            if (add) {
                queue.addElement(e);
                queue.notifyAll();
            }
        }
    }

    public void run() {
        Thread self = Thread.currentThread();
        while (true) {
            CacheEntry entry;
            synchronized (queue) {
                try {
                    while (writer == self && queue.isEmpty()) {
                        queue.wait();
                    }
                } catch (InterruptedException e) {
                }
                if (writer != self) {
                    return;
                }
                // An interrupt can end the wait with nothing queued, so the loop goes back to
                // waiting.
                if (queue.isEmpty()) {
                    continue;
                }
                entry = (CacheEntry) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            try {
                // Runs outside the queue lock so record does not block during a write; it flushes
                // the whole owning backend, and any error is logged so the thread keeps running.
                entry.owner.flushNow();
            } catch (Throwable t) {
                Log.error("cache", t);
            }
            try {
                Thread.sleep(pause);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Runs on the caller's thread, independent of the queue.
     */
    public void flush() {
        flash.flushNow();
        memory.flushNow();
    }

    /**
     * Stops the writer and waits for it, then closes both backends (the flash one writes its
     * pending index).
     */
    public void close() {
        Thread t;
        synchronized (queue) {
            t = writer;
            writer = null;
            queue.removeAllElements();
            queue.notifyAll();
        }
        // Skips the join when close runs on the writer thread itself, which would otherwise wait
        // forever.
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
        // Backends close only after the writer has stopped, so no flushNow from the thread
        // overlaps them.
        flash.close();
        memory.close();
    }
}
