package app.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.HashMap;
import java.util.Map;

import app.crop.BaseWidget;

/**
 * Base of the device detectors (reserved ids such as motionDetector): the script starts and stops
 * them, and channelFilters holds the ids of the units they feed.
 */
public abstract class BaseSensor extends BaseWidget implements SensorEventListener {
    public boolean active = false;
    public Map<String, Object> channelFilters = new HashMap<>();

    public BaseSensor(Context context) {
        super(context);
    }

    public abstract void start();

    public abstract void stop();

    public final void startSensor() {
        start();
    }

    public final void stopSensor() {
        stop();
    }

    public void setChannelFilters(Map value) {
        channelFilters = value == null ? new HashMap<>() : value;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
