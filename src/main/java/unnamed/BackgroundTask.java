/*
 * Work with one entry point, commit; CleanupProbe implements it.
 */
package unnamed;

public interface BackgroundTask {
    void commit();
}
