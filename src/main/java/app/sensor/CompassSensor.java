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
        // The default range is the full circle, 0 to 2π.
        this.maxAngle = (float) Math.toRadians(360.0d);
    }

    @Override
    public final boolean isSupported() {
        return AppContext.getInstance().getPackageManager().hasSystemFeature("android.hardware.sensor.gyroscope");
    }

    @Override
    public final void onMotionData(float f, float f2, float f3, float f4, float f5) {
        if (!this.autoRender) {
            double d = (double) f3;
            // -1 means no reference yet. A reading of exactly 0 is skipped, so the first nonzero
            // heading becomes the reference.
            if (this.initialHeading == -1.0d) {
                if (d == 0.0d) {
                    return;
                }
                this.initialHeading = d;
            }
            double d2 = d - this.initialHeading;
            // Heading relative to the first reading, shifted by half a turn and wrapped into [0, 2π)
            double d3 = ((d2 < 0.0d ? d2 + 6.283185307179586d : d2) + Math.PI) % 6.283185307179586d;
            float f6 = this.minAngle;
            // Position in [minAngle, maxAngle] as a percentage. With the default range, the
            // starting direction maps to π, which gives 50.
            float f7 = (float) ((d3 - f6) * 100.0d / (this.maxAngle - f6));
            getSyncable().propagateValue("magnetic", Math.min(Math.max(0.0f, f7), 100.0f), false, true);
            float f8 = (float) d3;
            float f9 = (float) this.previousHeading;
            // Marker keys are in degrees and are converted to radians. Only the first crossed
            // marker fires per reading.
            for (Number number : (ArrayList<Number>) this.sortedKeys) {
                if (!isCrossed((float) Math.toRadians(number.floatValue()), f8, f9)) {
                    continue;
                }
                String str = (String) this.properties.get(number);
                RenderManager renderManager = this.manager;
                String script = EventStringBuilder.build(new StringBuilder("window.core.triggerEvent('"), this.proxyId, "', 'MARKER', ['", str.replace("\\", "\\\\").replace("'", "\\'"), "'])");
                ((UnitManager) renderManager).evaluateScript(script, null);
                if (this.sortedKeys.size() > 1) {
                    getSyncable().propagateValue("markers", (float) (this.sortedKeys.indexOf(number) * 100) / (this.sortedKeys.size() - 1), false, false);
                }
                break;
            }
            // Updated on every unpaused reading, so each crossing test uses the previous wrapped
            // heading.
            this.previousHeading = d3;
        }
    }

    public final boolean isCrossed(float f, float f2, float f3) {
        return PlaybackUtils.crossesAngle(f, f2, f3, 0.0f, 6.2831855f);
    }
}
