/*
 * Plays a repeating timeline with a linear 0–1 ValueAnimator. It counts loops in iteration and
 * holds a paused position in pausedTime, which is -1 when not paused. The animator repeats
 * forever. The update listener ends it once repeatCount extra loops are done, and the end listener
 * reports OBJECT_END unless the end followed a cancel. play, pause, stop, forward and rewind drive
 * the animator and send script events, and setCurrentTime splits an absolute time into iteration
 * and an offset within the loop. fireMarkers sends a MARKER event for each marker crossed between
 * two times and propagates the marker's position for sync.
 */
package app.crop;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Looper;
import android.view.animation.LinearInterpolator;

import app.properties.PropertySynchronizer;

import app.sync.Syncable;

import com.dratazo.sdk.core.ui.manager.UnitManager;

import playback.PlaybackUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TimelineAnimationView extends ShadowLayout implements Syncable {
    /**
     * The number of extra loops after the first; -1 means loop forever.
     */
    public int repeatCount = 0;
    /**
     * The length of one loop in milliseconds. setDuration keeps this and the animator in step.
     */
    public long duration = 2000;
    public ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    public ArrayList sortedMarkers = new ArrayList();
    /**
     * The play time saved while not playing, or -1 otherwise. While it is set, getCurrentTime
     * returns it instead of the animator's time.
     */
    public long pausedTime = -1;
    public long iteration = 0;
    /**
     * Set by onAnimationCancel, so the end callback that follows a cancel is not treated as a
     * natural end.
     */
    public boolean cancelled = false;
    /**
     * Set while the update listener ends the animation, so the updates produced by that end still
     * pass the check.
     */
    public boolean ending = false;
    public PropertySynchronizer syncable = null;

    public TimelineAnimationView(Context context) {
        super(context);

        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(updateListener);
        animator.addListener(animatorListener);
        animator.setDuration(duration);
    }

    @Override
    public void clear() {
        unload();

        pausedTime = -1;
        iteration = 0;

        Runnable cancelRunnable = new Runnable() {
            @Override
            public void run() {
                animator.cancel();
            }
        };

        // Cancels at once when already on the main thread. Otherwise the cancel is posted to it
        // through the view.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            cancelRunnable.run();
        } else {
            post(cancelRunnable);
        }
    }

    public void fireMarkers(long timelineCurrentTime, long timelinePreviousTime, boolean internal) {
        // sortedMarkers is in ascending order. When seeking backwards it is reversed so markers
        // fire in the order they are crossed, and the end of the method restores the order.
        boolean reverse = timelineCurrentTime < timelinePreviousTime;

        if (reverse) {
            Collections.reverse(sortedMarkers);
        }

        for (Number time2 : (ArrayList<Number>) sortedMarkers) {
            if (isMarkerDue(toTime(time2), timelineCurrentTime, timelinePreviousTime)) {
                // Backslashes are escaped before quotes so that the added escapes are not doubled.
                // The result is placed inside a single-quoted script string.
                String value = ((String) markers.get(time2)).replace("\\", "\\\\").replace("'", "\\'");

                ((UnitManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + value + "'])", null);

                int markerCount = sortedMarkers.size();

                // Propagates the marker's position as 0–100, and only when there are at least two
                // markers. In a reversed list the index is mapped back to ascending order: with 4
                // markers, reversed index 0 is ascending 3, which gives 100.
                if (markerCount > 1) {
                    int i = sortedMarkers.indexOf(time2);

                    if (reverse)
                        i = markerCount - 1 - i;

                    float percentageValue = 100 * i;
                    percentageValue /= (markerCount - 1);
                    getSyncable().propagateValue("markers", percentageValue, internal, false);
                }
            }
        }

        if (reverse) {
            Collections.reverse(sortedMarkers);
        }
    }

    public boolean isMarkerDue(long time, long newTime, long oldTime) {
        return PlaybackUtils.isMarkerCrossed(time, newTime, oldTime, duration, -1);
    }

    /**
     * An empty hook, called on each update while playing and not paused; subclasses override it.
     */
    public void onAnimationTick(ValueAnimator animation) {

    }

    public ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Past the last allowed iteration the animation is ended once; otherwise ticks are forwarded
            if (repeatCount == -1 || (iteration <= repeatCount && ! (iteration == repeatCount && animation.getCurrentPlayTime() > duration * (repeatCount + 1))) || ending) {
                if (getIsPlaying() && pausedTime == -1)
                    onAnimationTick(animation);
            } else {
                // Example: with repeatCount 1 and duration 2000, end() is called once iteration
                // reaches 2, or once play time passes 4000 while iteration is 1.
                ending = true;

                animation.end();
            }
        }
    };

    public Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Pause, stop and clear cancel first, which sets cancelled, so only a natural end gets
            // here. There the timeline is reset through stop(false), which also sends
            // OBJECT_STOPED, and then OBJECT_END is sent.
            if (! cancelled) {
                stop(false);

                ((UnitManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_END')", null);
            } else {
                cancelled = false;
            }

            ending = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // Loops are only counted while not paused.
            if (pausedTime == -1)
                iteration ++;
        }
    };

    public void forward(Number time) {
        int seekFor = (int)(time.floatValue() * 1000);
        long nextTime = getTimeInIteration() + seekFor;

        // The time within the current iteration. Adding the elapsed iterations gives an
        // absolute time, which setCurrentTime splits again.
        setCurrentTime(nextTime + (duration * iteration));
    }

    public void rewind(Number time) {
        int seekBack = (int)(time.floatValue() * 1000);
        // A negative result steps back into the previous loop once iteration is added.
        // setCurrentTime raises a total below 0 to 0.
        long previousTime = getTimeInIteration() - seekBack;

        setCurrentTime(previousTime + (duration * iteration));
    }

    // A running or paused animator's play time can include the loops that iteration already
    // counts; only the position within the current loop is kept. The end of a loop stays at duration.
    private long getTimeInIteration() {
        long currentTime = getCurrentTime();

        // Example: with duration 2000, a play time of 4500 gives 500, while exactly 2000 stays
        // 2000.
        return duration != 0 && currentTime > duration ? currentTime % duration : currentTime;
    }

    public final void play() {
        if (! getIsPlaying()) {
            // start() begins from the start, so a saved pause position is restored after it.
            animator.start();

            if (pausedTime != -1) {
                animator.setCurrentPlayTime(pausedTime);

                pausedTime = -1;
            }

            ((UnitManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PLAYED')", null);
        }
    }

    public final void pause(Boolean internal) {
        // Only a playing animator's time is saved, so a second pause keeps the first position.
        if (getIsPlaying())
            pausedTime = animator.getCurrentPlayTime();

        // The cancel sets cancelled, so the end callback that follows does not report OBJECT_END.
        animator.cancel();

        if (internal)
            ((UnitManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PAUSED')", null);
    }

    public final void stop(Boolean internal) {
        animator.cancel();

        pausedTime = -1;
        iteration = 0;

        if (! internal)
            ((UnitManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_STOPED')", null);
    }

    public boolean getIsPlaying() {
        return animator.isStarted() && animator.isRunning();
    }

    public long getCurrentTime() {
        return pausedTime == -1 ? animator.getCurrentPlayTime() : pausedTime;
    }

    public void setCurrentTime(long time) {
        // Example with duration 2000 and repeatCount 1: 2500 becomes iteration 1 at offset 500.
        // 4000 is exactly repeatCount+1 loops, so it is not wrapped and is then clamped to
        // iteration 1 at offset 2000, the end of the last loop. 6000 gives iteration 3 and is
        // clamped the same way.
        time = Math.max(0, time);

        if (duration != 0) {
            iteration = (int) (time) / duration;

            if (iteration != repeatCount + 1 || duration * iteration != time)
                time = time % duration;

            if (repeatCount != -1 && iteration > repeatCount) {
                iteration = repeatCount;
                time = duration;
            }
        }

        // A playing animator jumps at once. Otherwise the time is kept as the paused position,
        // which the next play() restores.
        if (getIsPlaying()) {
            animator.setCurrentPlayTime(time);
        } else {
            pausedTime = time;
        }
    }

    public void setIsAutoPlay(Boolean autoPlay) {
        autoPlay.booleanValue();
    }

    public void setDuration(Number inDur) {
        // Seconds in, milliseconds stored in both duration and the animator.
        animator.setDuration(duration = (long)(inDur.doubleValue() * 1000));
    }

    public long toTime(Number time) {
        // Marker keys are taken as milliseconds as they are. TimeBasedView overrides this to
        // convert seconds.
        return time.longValue();
    }

    @Override
    public void setMarkers(Map<String, Object> inMarkers) {
        // Each entry's "data" value becomes a marker-time key, mapped to the entry's key, which is
        // the name sent in MARKER events. New entries are added to the existing map, while a null
        // or empty input replaces it with an empty map.
        if (inMarkers != null && inMarkers.size() > 0) {
            for (String key : inMarkers.keySet()) {
                Map markerData = (Map) inMarkers.get(key);
                markers.put(markerData.get("data"), key);
            }
        } else {
            markers = new HashMap();
        }

        sortedMarkers = new ArrayList(markers.keySet());

        // Sorted with NumericComparator. fireMarkers and the index-based sync values depend on
        // this order.
        Collections.sort(sortedMarkers, new NumericComparator());
    }

    public void setRepeatCount(Number inRepeatCount) {
        repeatCount = inRepeatCount.intValue();

        // The animator loops forever; the update listener enforces repeatCount
        animator.setRepeatCount(ValueAnimator.INFINITE);
    }

    @Override
    public PropertySynchronizer getSyncable() {
        if (syncable == null) {
            syncable = new PropertySynchronizer(this);
        }

        return syncable;
    }

    @Override
    public void setPropertyValue(String propertyKey, float value, boolean internal) {
        // The base class only marks the synchronizer busy, and its sendSynchronizationStatus
        // reports nothing; subclasses map values to positions.
        getSyncable().busy = true;
    }

    @Override
    public boolean sendSynchronizationStatus(boolean internal, boolean force) {
        return false;
    }
}
