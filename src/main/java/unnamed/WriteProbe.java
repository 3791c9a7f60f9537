package unnamed;

/**
 * As a task it runs the threaded write/read probe; with a name it is the reader thread of that
 * probe.
 */
public final class WriteProbe implements BackgroundTask, Runnable {
    private final StorageBackend owner;
    private String name;

    public WriteProbe(StorageBackend o) {
        owner = o;
    }

    public WriteProbe(StorageBackend o, String name) {
        owner = o;
        this.name = name;
    }

    public void commit() {
        StorageBackend.runProbes(owner);
    }

    public void run() {
        StorageBackend.sinkOf(owner).read(name);
    }
}
