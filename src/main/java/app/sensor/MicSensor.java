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
        long j = this.duration;
        if (j != 0) {
            // Long division truncates before the conversion to float. For example, elapsed 1999
            // with duration 2000 gives 99, not 99.95.
            float progress = this.elapsed * 100 / j;
            return getSyncable().propagateValue("time", Math.min(Math.max(0.0f, progress), 100.0f), internal, force);
        }
        return false;
    }

    @Override
    public final void onSoundDetected(boolean z, long j) {
        // Readings flagged by z are counted only when isVelocity is set.
        if (!this.autoRender && (!z || this.isVelocity)) {
            long j2 = this.elapsed;
            // Elapsed wraps within the duration. For example, 1500 plus 800 with duration 2000 gives
            // 300. duration must be nonzero here.
            this.elapsed = (j + j2) % this.duration;
            sendSynchronizationStatus(false, false);
            checkMarkers(this.elapsed, j2);
        }
    }

    @Override
    public final boolean isSupported() {
        return AppContext.getInstance().getPackageManager().hasSystemFeature("android.hardware.microphone");
    }

    @Override
    public final boolean isMarkerReached(long j, long j2, long j3) {
        return PlaybackUtils.crossesTime(j, j2, j3, this.duration, -1);
    }
}
