package unnamed;

/**
 * The index entry of an IdleFlushStore; its payload is always the store's current index.
 */
public final class MetadataEntry extends CacheEntry {
    private final IdleFlushStore store;

    public MetadataEntry(IdleFlushStore store, String key, DataSource source) {
        super(key, null);
        this.store = store;
        this.owner = store;
        this.source = source;
    }

    public byte[] getData() {
        return store.toBytes();
    }
}
