/*
 * Runnable that Debouncer posts. It resets the debouncer's lastRunTime to -1 before running the
 * postponed task, so the next call starts a new minimum-interval window.
 */
package app.device;

import widget.PendingUpdate;

public final class DelayedTask implements Runnable {
    public final Debouncer throttler;
    public final Runnable task;

    @Override
    public final void run() {
        throttler.lastRunTime = -1L;
        task.run();
    }

    public DelayedTask(Debouncer p_throttler, PendingUpdate p_task) {
        throttler = p_throttler;
        task = p_task;
    }
}
