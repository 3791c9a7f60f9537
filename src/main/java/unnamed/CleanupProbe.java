/*
 * A BackgroundTask whose commit runs StorageBackend.probeFlush on its backend.
 */
package unnamed;

public final class CleanupProbe implements BackgroundTask {
    private final StorageBackend owner;

    public CleanupProbe(StorageBackend o) {
        owner = o;
    }

    public void commit() {
        StorageBackend.probeFlush(owner);
    }
}
