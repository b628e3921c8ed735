package units;

/**
 * Runs a task posted to the main looper.
 */
public final class MainThreadTask implements Runnable {
    public final Runnable task;

    public MainThreadTask(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
