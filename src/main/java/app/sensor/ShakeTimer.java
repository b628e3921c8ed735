/*
 * Advances a looping timer while the device is shaken and fires the markers the timer passes. Each
 * orientation sample whose magnitude exceeds 1.3 g moves elapsedTime 33 ms forward modulo period,
 * then publishes the time as a percentage and hands the old and new times to checkMarkers.
 */
package app.sensor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;

import app.listener.OrientationListener;
import playback.PlaybackUtils;

import app.context.AppContext;

public final class ShakeTimer extends SensorTrigger implements OrientationListener {

    public long period = 2000L;
    public long elapsedTime = 0;

    public ShakeTimer(Context context) {
        super(context);
    }

    @Override
    public final boolean isSupported() {
        PackageManager packageManager = AppContext.getContext().getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    @Override
    public final boolean isMarkerReached(long markerTime, long currentTime, long prevTime)
    {
        return PlaybackUtils.crossesTime(markerTime, currentTime, prevTime, this.period, -1);
    }

    @Override
    public final boolean sendSynchronizationStatus(boolean force, boolean extra) {
        // The long division happens before the cast, so the percentage is whole: 1000 * 100 / 2000
        // = 50.
        float seekValue = (float)(elapsedTime*100/this.period);
        return getSyncable().propagateValue("time", Math.min(Math.max((float)0, seekValue), (float)100), force, extra);
    }

    @Override
    public final void onOrientationChanged(float x, float y, float z) {
        if (autoRender) {
            return;
        }

        float virtualX = x / SensorManager.GRAVITY_EARTH;
        float virtualY = y / SensorManager.GRAVITY_EARTH;
        float virtualZ = z / SensorManager.GRAVITY_EARTH;
        // Magnitude in units of GRAVITY_EARTH; e.g. (0, 0, 9.81) gives about 1.0, below the 1.3
        // threshold.
        double acceleration = Math.sqrt(virtualX * virtualX + virtualY * virtualY + virtualZ * virtualZ);

        // the timer only advances while the device is being shaken
        if (acceleration > 1.3f) {
            long prevElapsed = elapsedTime;
            // The sum is truncated to a long, so each step adds 33 ms; with the default 2000 ms
            // period, 1999 + 33 wraps to 32.
            elapsedTime = (long)(elapsedTime + 33.333336F);
            elapsedTime = elapsedTime % period;
            sendSynchronizationStatus(false, false);
            checkMarkers(elapsedTime, prevElapsed);
        }
    }

    @Override
    public final void setPropertyValue(String property, float value, boolean isFinal) {}

}
