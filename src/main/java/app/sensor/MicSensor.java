package app.sensor;

import android.content.Context;

import app.context.AppContext;

import app.listener.RecordingListener;

import playback.PlaybackUtils;

public final class MicSensor extends SensorTrigger implements RecordingListener {

    public long elapsed = 0;

    public long duration = 2000;

    public boolean isVelocity = true;

    public MicSensor(Context context) {
        super(context);
    }

    @Override
    public final boolean sendSynchronizationStatus(boolean internal, boolean force) {
        long duration = this.duration;
        if (duration != 0) {
            // Long division truncates before the conversion to float. For example, elapsed 1999
            // with duration 2000 gives 99, not 99.95.
            float progress = this.elapsed * 100 / duration;
            return getSyncable().propagateValue("time", Math.min(Math.max(0.0f, progress), 100.0f), internal, force);
        }
        return false;
    }

    @Override
    public final void onSoundDetected(boolean newBlow, long interval) {
        // Readings flagged by newBlow are counted only when isVelocity is set.
        if (!this.autoRender && (!newBlow || this.isVelocity)) {
            long previousElapsed = this.elapsed;
            // Elapsed wraps within the duration. For example, 1500 plus 800 with duration 2000 gives
            // 300. duration must be nonzero here.
            this.elapsed = (interval + previousElapsed) % this.duration;
            sendSynchronizationStatus(false, false);
            checkMarkers(this.elapsed, previousElapsed);
        }
    }

    @Override
    public final boolean isSupported() {
        return AppContext.getInstance().getPackageManager().hasSystemFeature("android.hardware.microphone");
    }

    @Override
    public final boolean isMarkerReached(long markerTime, long currentTime, long prevTime) {
        return PlaybackUtils.crossesTime(markerTime, currentTime, prevTime, this.duration, -1);
    }
}
