/*
 * Registers with SensorManager for the default accelerometer at game rate on start and unregisters
 * on stop. Each reading's x, y and z values go to the active OrientationListener units resolved
 * from its channels.
 */
package app.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.dratazo.sdk.core.ui.manager.UnitManager;

import element.Element;

/**
 * The accelerometer detector (reserved id accelerometerDetector): hands each reading to the
 * active OrientationListener units on its channels (tilt and shake).
 */
public final class OrientationSensor extends BaseSensor {

    public SensorManager sensorManager;

    public OrientationSensor(final Context context) {
        super(context);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public final void start() {
        active = true;
        if (sensorManager != null) {
            // On a device without an accelerometer, getDefaultSensor returns null, registration
            // fails and no readings arrive.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public final void stop() {
        active = false;
        if (sensorManager != null) {
            // Drops every sensor registered for this listener.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public final void onSensorChanged(final SensorEvent event) {
        // Ignores events from any other sensor type.
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
        for (final String channel : channelFilters.keySet()) {
            final Element unit = ((UnitManager) manager).getUnit(channel);
            if (unit instanceof OrientationListener && unit.isActive()) {
                ((OrientationListener) unit).onOrientationChanged(event.values[0], event.values[1], event.values[2]);
            }
        }
    }
}
