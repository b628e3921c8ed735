/*
 * Keeps its own timeline position in milliseconds in the time field, and converts between it and a
 * 0–100 sync value. Every move goes through seekTo. seekTo fires the markers crossed between the
 * old and new time, stores the new time, propagates the sync value and notifies observable units.
 * The superclass animator drives playback, and onAnimationTick scales its 0–1 fraction by
 * duration. Marker times and setTime inputs are in seconds, and toTime converts them to
 * milliseconds.
 */
package app.crop;

import android.animation.ValueAnimator;
import android.content.Context;

import java.util.Map;

public final class TimeBasedView extends TimelineAnimationView {
    public long time = 0;

    public TimeBasedView(Context context) {
        super(context);
    }

    public void setTime(Number inTime) {
        // Seconds in, milliseconds stored: 1.5 becomes 1500.
        time = (long)(inTime.doubleValue() * 1000);

        setCurrentTime(time);

        if (getIsPlaying())
            seekTo(time, -1, false);
    }

    public double getTime() {
        return time / 1000f;
    }

    @Override
    public long getCurrentTime() {
        long currentTime = super.getCurrentTime();

        // If the superclass reports 0, the stored time is returned instead.
        return currentTime != 0 ? currentTime : time;
    }

    @Override
    public void setCurrentTime(long newTime) {
        super.setCurrentTime(newTime);

        // While playing, time is updated by animation ticks. When not playing, time is read back
        // after the superclass has clamped and wrapped it, and markers fire only if pendingRender
        // is set.
        if (! getIsPlaying()) {
            long oldTime = time;

            time = super.getCurrentTime();

            if (pendingRender) {
                seekTo(time, oldTime, true);
            }
        }
    }

    @Override
    public final void refresh() {
        super.refresh();

        if (pendingRender) {
            fireMarkers(time, -1, false);
        }
    }

    @Override
    public final void updateProperties(Map data) {
        if (readyToDraw)
            fireMarkers(time, -1, false);

        super.updateProperties(data);
    }

    @Override
    public final long toTime(Number time) {
        return (long)(time.doubleValue() * 1000);
    }

    @Override
    public final void setPropertyValue(String propertyKey, float value, boolean internal) {
        super.setPropertyValue(propertyKey, value, internal);

        value = Math.min(value, 100);
        value = Math.max(value, 0);

        if (propertyKey.equals("time")) {
            // The inverse of sendSynchronizationStatus: with duration 2000 and repeatCount 2, a
            // value of 50 gives round(50*6000/100) = 3000; looping forever covers one iteration.
            long newTime = Math.round(value * (repeatCount == -1 ? duration : duration * (repeatCount + 1)) / (100));

            seekTo(newTime, time, true);
        } else if (propertyKey.equals("markers") && sortedMarkers.size() > 0) {
            // The value picks a marker index by the same scaling. Example: 3 markers and a value
            // of 75 give round(75*2/100) = round(1.5) = 2, and the index is clamped to the list.
            long newTime = toTime((Number) sortedMarkers.get(Math.min(Math.max(0, Math.round(value * (sortedMarkers.size() - 1) / (100))), sortedMarkers.size() - 1)));

            seekTo(newTime, time, true);
        }
    }

    @Override
    public final boolean sendSynchronizationStatus(boolean internal, boolean force) {
        float value;

        if (repeatCount == -1) {
            // Example: with infinite repeat, duration 2000 and time 500 give 25. Otherwise the
            // whole run counts: duration 2000, repeatCount 2, iteration 1 and time 500 give
            // (500+2000)*100/6000 ≈ 41.7.
            value = (float)(time * 100);
            value /= (float)duration;
        } else {
            value = (float)((time + (iteration * duration)) * 100);
            value /= (float)((duration * repeatCount) + duration);
        }

        return getSyncable().propagateValue("time", value, internal, force);
    }

    @Override
    public final void onAnimationTick(ValueAnimator animation) {
        Number number = (Number) animation.getAnimatedValue();

        long oldTime = time;
        // The animator runs from 0 to 1 in each loop, so 0.25 with duration 2000 gives 500. An
        // unchanged time causes no seek.
        long newTime = Math.round(number.floatValue() * duration);

        if (newTime != oldTime)
            seekTo(newTime, oldTime, false);
    }

    public final void seekTo(long newTime, long oldTime, boolean sync) {
        fireMarkers(newTime, oldTime, sync);

        time = newTime;

        // This reads the time field, so it has to follow the assignment above.
        sendSynchronizationStatus(sync, false);

        if (Boolean.valueOf(observableUnits != null)) {
            notifyObservableUnits();
        }
    }
}
