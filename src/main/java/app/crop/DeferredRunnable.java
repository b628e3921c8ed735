/*
 * Wraps an OverviewSetupTask as a separate Runnable whose run just delegates to it.
 */
package app.crop;

public final class DeferredRunnable implements Runnable {

    public final Runnable task;

    public DeferredRunnable(OverviewSetupTask overviewsetuptask) {
        task = overviewsetuptask;
    }

    @Override
    public final void run() {
        (task).run();
    }
}
