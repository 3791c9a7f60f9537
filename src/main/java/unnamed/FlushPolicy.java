/*
 * Callback interface whose checkIdle is run by IdleCheckTask on timer ticks.
 */
package unnamed;

public interface FlushPolicy {
    void checkIdle();
}
