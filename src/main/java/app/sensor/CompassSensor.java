/*
 * Turns motion azimuth into a "magnetic" percentage and marker events. onMotionData takes the
 * first nonzero azimuth as a reference and places later readings relative to it on a circle. It
 * scales that position into the minAngle to maxAngle range as a clamped percentage, then fires
 * MARKER for the first marker angle crossed between the previous and current heading.
 * previousHeading carries the last wrapped heading between calls for that crossing test. While
 * autoRender is set, readings are ignored.
 */
package app.sensor;

import android.content.Context;

import app.context.AppContext;

import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import app.core.EventStringBuilder;

import app.listener.MotionListener;

import playback.PlaybackUtils;

import java.util.ArrayList;

public final class CompassSensor extends SensorTrigger implements MotionListener {

    public float minAngle = 0.0f;

    public float maxAngle = 0.0f;

    public double initialHeading = -1.0d;

    public double previousHeading = -1.0d;

    public CompassSensor(Context context) {
        super(context);
        this.maxAngle = (float) Math.toRadians(360.0d);
    }

    @Override
    public final boolean isSupported() {
        return AppContext.getInstance().getPackageManager().hasSystemFeature("android.hardware.sensor.gyroscope");
    }

    @Override
    public final void onMotionData(float rotationX, float rotationY, float azimuth, float gravityX, float gravityY) {
        if (!this.autoRender) {
            double heading = (double) azimuth;
            if (this.initialHeading == -1.0d) {
                if (heading == 0.0d) {
                    return;
                }
                this.initialHeading = heading;
            }
            double relativeHeading = heading - this.initialHeading;
            // Heading relative to the first reading, shifted by half a turn and wrapped into [0, 2π)
            double wrappedHeading = ((relativeHeading < 0.0d ? relativeHeading + 6.283185307179586d : relativeHeading) + Math.PI) % 6.283185307179586d;
            float min = this.minAngle;
            // Example: a reading equal to the reference wraps to π, which with the default 0 to 2π
            // range gives 50 percent; minAngle and maxAngle are in radians.
            float percentage = (float) ((wrappedHeading - min) * 100.0d / (this.maxAngle - min));
            getSyncable().propagateValue("magnetic", Math.min(Math.max(0.0f, percentage), 100.0f), false, true);
            float current = (float) wrappedHeading;
            float previous = (float) this.previousHeading;
            for (Number number : (ArrayList<Number>) this.sortedKeys) {
                // Marker keys are in degrees and are converted to radians to compare with the
                // wrapped heading.
                if (!isCrossed((float) Math.toRadians(number.floatValue()), current, previous)) {
                    continue;
                }
                String marker = (String) this.properties.get(number);
                RenderManager renderManager = this.manager;
                String script = EventStringBuilder.build(new StringBuilder("window.core.triggerEvent('"), this.proxyId, "', 'MARKER', ['", marker.replace("\\", "\\\\").replace("'", "\\'"), "'])");
                ((UnitManager) renderManager).evaluateScript(script, null);
                if (this.sortedKeys.size() > 1) {
                    // Index percentage over the sorted markers: with four markers, index 3 gives
                    // 300 / 3 = 100.
                    getSyncable().propagateValue("markers", (float) (this.sortedKeys.indexOf(number) * 100) / (this.sortedKeys.size() - 1), false, false);
                }
                break;
            }
            this.previousHeading = wrappedHeading;
        }
    }

    public final boolean isCrossed(float marker, float current, float previous) {
        // Crossing is tested on the 0 to 2π circle.
        return PlaybackUtils.crossesAngle(marker, current, previous, 0.0f, 6.2831855f);
    }
}
