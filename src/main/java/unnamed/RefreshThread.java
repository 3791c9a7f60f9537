package unnamed;

/**
 * Blinks the contacts search caret: every 500 ms, once a second has passed since the last key,
 * flips the caret and repaints. Ends when the screen starts another refresh thread.
 */
public final class RefreshThread extends Thread {
    private final ContactSearchScreen screen;
    private final CommandScreen view;

    public RefreshThread(ContactSearchScreen screen, CommandScreen view) {
        this.screen = screen;
        this.view = view;
    }

    public void run() {
        while (screen.refreshThread == this) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                return;
            }
            // Written as a sum so the initial Long.MIN_VALUE does not overflow the difference.
            if (screen.refreshThread == this && System.currentTimeMillis() >= screen.lastKeyTime + 1000L) {
                screen.toggleCursor();
                view.panel.repaint();
            }
        }
    }
}
