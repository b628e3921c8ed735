package app.device;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs tasks on the main (UI) thread through one handler, or on background executors.
 */
public final class MainThreadExecutor {
    public static final Handler uiHandler = new Handler(Looper.getMainLooper());
    /** One background thread, so tasks handed to it (storage writes, saves) run in order. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final ScheduledExecutorService backgroundExecutor = Executors.newScheduledThreadPool(2);

    /** Queues the task on the main thread, even when called there. */
    public static void post(Runnable task) {
        uiHandler.post(task);
    }

    public static void execute(Runnable task) {
        uiHandler.post(task);
    }

    /** Queues the task ahead of everything already waiting on the main thread. */
    public static void postNow(Runnable task) {
        uiHandler.postAtFrontOfQueue(task);
    }

    /** Runs the task at once when called on the main thread, else queues it there. */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            uiHandler.post(task);
        }
    }

    public static void runOnUiThread(Runnable task) {
        runOnMainThread(task);
    }

    public static void runInBackground(Runnable task) {
        backgroundExecutor.execute(task);
    }

    public static void runOnBackgroundThread(Runnable task) {
        backgroundExecutor.execute(task);
    }
}
