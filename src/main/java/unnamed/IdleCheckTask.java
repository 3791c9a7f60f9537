/*
 * A TimerTask; each run calls checkIdle on the policy given at construction.
 */
package unnamed;

import java.util.TimerTask;

public final class IdleCheckTask extends TimerTask {
    private final FlushPolicy policy;

    public IdleCheckTask(FlushPolicy p) {
        policy = p;
    }

    public void run() {
        policy.checkIdle();
    }
}
