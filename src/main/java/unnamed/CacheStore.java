/*
 * Keeps a store's entries in a circular doubly linked list around a sentinel, ordered by their
 * "pri" attribute from highest at the head to lowest at the tail, and pairs each list change with
 * a StorageBackend call that writes, reads or evicts the entry's data. One static CacheManager is
 * built lazily by getManager and shared by every store. Stores register with it in their
 * constructor, which must run before start, and isEnabled and isUsable throw until start has run.
 * evict and getSizeOfPriority walk from the tail, so the lowest priorities are measured and
 * dropped first.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;

public abstract class CacheStore {
   /**
    * Passed to the manager's start; its unit is not defined here.
    */
   private static int writePause = 300;
   public final String name;
   /**
    * Never a real entry: its next is the head and its prev the tail, and next and previous turn it
    * into null. linkBefore reads its prev, so its links must never be null.
    */
   private final CacheEntry sentinel = new CacheEntry(this);
   public StorageBackend backend;
   private int size = 0;
   public final int storageMode;
   /**
    * Where the last getSizeOfPriority walk stopped; later calls for a priority other than 1 resume
    * from here.
    */
   private CacheEntry cursor = null;
   private static CacheManager manager;

   public final CacheEntry put(String key, byte[] data) {
	 // The entry is created but not linked; a later store or insert call puts it in the list.
	 return this.putSource(key, new RecordEntry(data));
   }

   public final CacheEntry putSource(String key, DataSource source) {
      CacheEntry entry;
      (entry = this.createEntry(StorageBackend.qualify(key, this))).source = source;
      return entry;
   }

   public final synchronized boolean removeEntry(CacheEntry entry) {
      // A non-null next means the entry is linked, because unlink nulls both links, so removing
      // the same entry twice returns false the second time.
      if (entry != null && entry.next != null) {
         this.unlink(entry);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Not synchronized itself; every caller holds the store lock, and the entry must be linked or
    * prev.next throws.
    */
   private void unlink(CacheEntry entry) {
      entry.prev.next = entry.next;
      entry.next.prev = entry.prev;
      entry.next = null;
      entry.prev = null;
      --this.size;
   }

   public static synchronized void flushAll() {
      if (manager != null) {
         try {
            manager.flush();
         } catch (Throwable ignored) {
            ;
         }
      }

   }

   public static synchronized void shutdown() {
      if (manager != null) {
         manager.close();
         // A later getManager builds a new, unstarted manager, so isEnabled and isUsable throw
         // again until start runs.
         manager = null;
      }

   }

   public final int getEntrySize(String key) {
      CacheEntry entry;
      // Returns -1 when the key is absent, the same value an entry with unknown size holds.
      return (entry = this.findByKey(key)) != null?entry.size:-1;
   }

   public final boolean equals(Object other) {
      // Compares names only; a null or non-CacheStore argument throws instead of returning false.
      return this.name.equals(((CacheStore)other).name);
   }

   public static CacheStore open(String storeName) {
      return getManager().getStore(storeName);
   }

   public final void flush() {
      this.backend.flushNow();
   }

   public final int hashCode() {
      return this.name.hashCode();
   }

   public static int getPriority(CacheEntry entry) {
      // Entries without the attribute count as priority 2.
      return entry.getIntAttribute("pri", 2);
   }

   public static void setPriority(CacheEntry entry, int priority) {
      entry.setIntAttribute("pri", priority);
   }

   public CacheEntry createEntry(String key) {
      return new CacheEntry(key, this);
   }

   public final CacheEntry deleteByKey(String key) {
      return this.delete(this.findByKey(key));
   }

   public final byte[] getBytes(String key) {
      return this.readBytes(this.findByKey(key));
   }

   public final void insert(CacheEntry entry) {
      this.insertSorted(entry);
   }

   public CacheEntry store(CacheEntry entry) {
      // The delete and the insert share one lock, so this path never leaves two entries with the
      // same key; the backend write runs after the lock is released.
      synchronized(this) {
         this.deleteByKey(entry.key);
         this.insertSorted(entry);
      }
      this.backend.writeEntry(entry);
      return entry;
   }

   public final synchronized CacheEntry delete(CacheEntry entry) {
      // Backend data is evicted only if the entry was still linked; the argument is returned,
      // including null.
      if (this.removeEntry(entry)) {
         this.backend.evictEntry(entry);
      }

      return entry;
   }

   public final byte[] readBytes(CacheEntry entry) {
      if (entry != null) {
         byte[] data = this.backend.readEntry(entry);
         // A null read for an entry with a known size means its data is gone, so the entry is
         // unlinked and reset. Entries of size -1 stay linked.
         if (data == null && entry.size >= 0) {
            synchronized(this) {
               if (this.removeEntry(entry)) {
                  entry.reset();
                  entry.release();
               }
            }
         }

         return data;
      } else {
         return null;
      }
   }

   public final synchronized void clear() {
      // A snapshot is taken because delete unlinks entries, which would break a walk over the live
      // links.
      CacheEntry[] entries = this.toArray();

      for(int index = 0; index < entries.length; ++index) {
         this.delete(entries[index]);
      }

   }

   public static synchronized CacheManager getManager() {
      if (manager == null) {
         Resources resources = Resources.getStore();
         // A default applies when the setting is absent.
         long maxFlashSize = resources.getSetting("MaxFlashSize", 204800);
         IdleFlushStore flash = new IdleFlushStore(resources.openSink(), maxFlashSize);
         MemoryCache policy = new MemoryCache(new Resources(false, false, false), -1);
         manager = new CacheManager(flash, policy);
      }

      return manager;
   }

   public static synchronized void start() {
      // Start succeeds once; a second call throws.
      if(!getManager().started) {
    	  getManager().start(writePause);
         return;
      } else {
         throw new IllegalStateException("Cache already started");
      }
   }

   public static boolean isEnabled() {
      if(manager != null && manager.started) {
         return getManager().enabled;
      } else {
         throw new IllegalStateException("Cache not started");
      }
   }

   public final boolean isUsable() {
      if(manager != null && manager.started) {
         // Mode 2 is always usable, mode 1 only while the manager is enabled, and any other mode
         // never.
         return this.storageMode == 2 || this.storageMode == 1 && isEnabled();
      } else {
         throw new IllegalStateException("Cache not started");
      }
   }

   public CacheStore(String name, int storageMode) {
      CacheManager cacheManager;
      // Stores can only be created and registered before the manager starts.
      if((cacheManager = getManager()).started) {
         throw new IllegalStateException("Cache already started");
      } else {
         this.name = name;
         this.storageMode = storageMode;
         cacheManager.register(this);
      }
   }

   public final synchronized CacheEntry[] toArray() {
      int index = 0;
      // Sized from the count, which linkBefore and unlink must keep equal to the number of linked
      // entries.
      CacheEntry[] entries = new CacheEntry[this.size];
      CacheEntry entry = this.next(null);

      while(entry != null) {
         entries[index] = entry;
         ++index;
         entry = this.next(entry);
      }

      return entries;
   }

   public synchronized void insertSorted(CacheEntry entry) {
      int priority = getPriority(entry);
      CacheEntry current = this.next(null);

      // Skips entries with a strictly higher priority, so the new entry goes before the first one
      // of equal or lower priority. Example: inserting priority 2 into 3,2,1 gives 3,2(new),2,1.
      while(current != null && getPriority(current) > priority) {
         current = this.next(current);
      }

      this.linkBefore(current, entry);
   }

   public final CacheEntry next(CacheEntry entry) {
      // Null stands for the sentinel, so next(null) is the head and previous(null) the tail.
      if(entry == null) {
         entry = this.sentinel;
      }

      CacheEntry following;
      return (following = entry.next) != this.sentinel?following:null;
   }

   public final CacheEntry previous(CacheEntry entry) {
      if(entry == null) {
         entry = this.sentinel;
      }

      CacheEntry preceding;
      return (preceding = entry.prev) != this.sentinel?preceding:null;
   }

   /**
    * Places the entry just before the anchor. A null anchor means the sentinel,
    * so the entry goes to the tail.
    */
   public final void linkBefore(CacheEntry anchor, CacheEntry entry) {
      if(anchor == null) {
         anchor = this.sentinel;
      }

      CacheEntry before = anchor.prev;
      entry.next = anchor;
      entry.prev = before;
      before.next = entry;
      anchor.prev = entry;
      ++this.size;
   }

   public synchronized long getSizeOfPriority(int priority) {
      // Priority 1 starts at the tail; other priorities continue from where the previous call
      // stopped. Example: from the tail, pri 1 sizes 10 and 20, then pri 2 size 5. Calling 1
      // returns 30 and leaves the cursor on the pri 2 entry, then calling 2 returns 5. If the
      // cursor is null, a call for any other priority returns 0.
      CacheEntry entry = priority != 1?this.cursor:this.previous(null);
      int total = 0;

      while(entry != null && priority == getPriority(entry)) {
         int entrySize;
         if((entrySize = entry.size) != -1) {
            total += entrySize;
         }

         entry = this.previous(entry);
      }

      this.cursor = entry;
      return total;
   }

   public final synchronized void save(DataOutput output) {
      CacheEntry entry = this.next(null);

      while(entry != null) {
         // Locks each entry while its attributes are read. Each record is the key, the attribute
         // length and the attribute bytes. An entry that fails is skipped, and the walk goes on.
         synchronized(entry) {
            if(entry.size != -1) {
               try {
                  byte[] data = entry.getAttributes();
                  output.writeUTF(entry.key);
                  output.writeInt(data.length);
                  output.write(data);
               } catch (IOException ignored) {
                  ;
               } catch (RuntimeException ignored) {
                  ;
               }
            }
         }

         entry = this.next(entry);
      }

   }

   public final synchronized CacheEntry findByKey(String key) {
      CacheEntry entry = this.next(null);

      while(entry != null) {
         // Linear scan that returns the first match, comparing the key exactly as given.
         if(entry.key.equals(key)) {
            return entry;
         }

         entry = this.next(entry);
      }

      return null;
   }

   /**
    * Walks from the tail, the lowest priority, toward the head. It stops once maxBytes is reached,
    * so it can overshoot: with maxBytes 100 and two entries of 60 it removes both and returns 120.
    * Entries of size -1 stay linked. An entry is unlinked even when backend.evictIfAllowed returns
    * false, but its size is not counted then.
    */
   public synchronized long evict(int maxBytes, int maxPriority) {
      int evicted = 0;
      CacheEntry entry = this.previous(null);

      // The tail-to-head walk ends as soon as an entry's priority exceeds maxPriority, even if
      // lower ones lie nearer the head.
      while(evicted < maxBytes && entry != null && maxPriority >= getPriority(entry)) {
         // The predecessor is read before unlink nulls the entry's links.
         CacheEntry preceding = this.previous(entry);
         int entrySize;
         if((entrySize = entry.size) != -1) {
            this.unlink(entry);
            if(this.backend.evictIfAllowed(entry)) {
               evicted += entrySize;
            }
         }

         entry = preceding;
      }

      return evicted;
   }
}
