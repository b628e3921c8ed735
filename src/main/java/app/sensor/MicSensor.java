package app.sensor;

import android.content.Context;

import app.AppContext;

import app.listener.RecordingListener;

import playback.PlaybackUtils;

public final class MicSensor extends SensorElement implements RecordingListener {

    public long elapsed = 0;

    public long period = 2000;

    public boolean continuous = true;

    public MicSensor(Context context) {
        super(context);
    }

    @Override
    public final boolean publishValue(boolean z, boolean z2) {
        long j = this.period;
        if (j != 0) {
            // Long division truncates before the conversion to float. For example, elapsed 1999
            // with period 2000 gives 99, not 99.95.
            float progress = this.elapsed * 100 / j;
            return getSyncable().setValue("time", Math.min(Math.max(0.0f, progress), 100.0f), z, z2);
        }
        return false;
    }

    @Override
    public final void onSoundDetected(boolean z, long j) {
        // Readings flagged by z are counted only when continuous is set.
        if (!this.paused && (!z || this.continuous)) {
            long j2 = this.elapsed;
            // Elapsed wraps within the period. For example, 1500 plus 800 with period 2000 gives
            // 300. period must be nonzero here.
            this.elapsed = (j + j2) % this.period;
            publishValue(false, false);
            checkMarkers(this.elapsed, j2);
        }
    }

    @Override
    public final boolean isSupported() {
        return AppContext.getInstance().getPackageManager().hasSystemFeature("android.hardware.microphone");
    }

    @Override
    public final boolean isMarkerCrossed(long j, long j2, long j3) {
        return PlaybackUtils.crossesTime(j, j2, j3, this.period, -1);
    }
}
