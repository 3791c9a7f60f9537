package unnamed;

/**
 * Tries a timed test write with each delay in turn and stops at the first one that completes in
 * time, once its test record is deleted.
 */
public final class SyncProbe implements BackgroundTask {
    private final StorageBackend owner;

    public SyncProbe(StorageBackend o) {
        owner = o;
    }

    public void commit() {
        int[] delays = StorageBackend.getDelays();
        for (int i = 0; i < delays.length; i++) {
            final RecordEntry t = new RecordEntry(StorageBackend.sinkOf(owner), delays[i]);
            Thread runner = new Thread() {
                public void run() {
                    t.runProbe();
                }
            };
            runner.start();
            if (t.awaitResult() == 0) {
                // the runner only has its test record left to delete
                try {
                    runner.join();
                } catch (InterruptedException e) {
                }
                return;
            }
        }
    }
}
