package app.device;

import android.os.Handler;
import android.view.animation.AnimationUtils;

import widget.PendingUpdate;

public final class Debouncer {
    /**
     * The handler is bound to the constructing thread's looper, so delayed tasks run on that
     * thread.
     */
    public Handler handler = new Handler();
    public long delayMillis;
    public long minInterval = -1L;
    public long lastRunTime;

    public Debouncer(long p_delayMillis) {
        lastRunTime = -1L;
        delayMillis = p_delayMillis;
    }

    // Postpones the task by delayMillis on every call; once minInterval is set and has
    // elapsed since the first postponed call, the task runs at once instead.
    public final void runThrottled(PendingUpdate p_task) {
        boolean skipDebounce = minInterval != -1L;
        if(skipDebounce) {
            if(lastRunTime == -1L) {
                lastRunTime = AnimationUtils.currentAnimationTimeMillis();
            } else {
                long elapsed = AnimationUtils.currentAnimationTimeMillis() - lastRunTime;
                skipDebounce = elapsed >= minInterval;
                if(skipDebounce) {
                    // Drops the pending delayed task so it does not run again after this immediate
                    // run.
                    handler.removeCallbacksAndMessages(null);
                    lastRunTime = -1L;
                    p_task.run();
                    return;
                }
            }
        }
        // Clears everything posted on this handler, so only the latest task survives.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new DelayedTask(this, p_task), delayMillis);
    }
}
