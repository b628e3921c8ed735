/*
 * Maps device tilt to x and y percentages and fires markers placed at angles. In onMotionData,
 * mode 2 drives x from a single gravity angle, other modes drive x and y from rotationX and
 * rotationY, and each sample goes to checkMarkerHit, which tests whether a marker angle lies
 * between prevX/prevY and the current rotation. onOrientationChanged drives x and y by
 * accumulating tilt, without checking markers.
 */
package app.sensor;

import app.listener.MotionListener;
import app.listener.OrientationListener;

import android.content.Context;
import android.content.pm.PackageManager;

import playback.PlaybackUtils;

import app.context.AppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.dratazo.sdk.core.ui.manager.UnitManager;

public final class TiltMarkers extends SensorTrigger implements MotionListener, OrientationListener {

    public float tiltX = 0.f;
    public float tiltY = 0.f;
    // Integer.MAX_VALUE marks a previous rotation that is not known yet
    public float prevX = Integer.MAX_VALUE;
    public float prevY = Integer.MAX_VALUE;
    public boolean useAccelerometer = false;
    public int mode = 1;
    /**
     * Ranges in radians that map to 0 to 100: x spans -20° to 20°, y spans -5° to 60°.
     */
    public float minX = (float) Math.toRadians(-20);
    public float maxX = (float) Math.toRadians(20);
    public float minY = (float) Math.toRadians(-5);
    public float maxY = (float) Math.toRadians(60);

    public TiltMarkers(Context context) {
        super(context);
    }

    @Override
    public final boolean isSupported() {
        PackageManager packageManager = AppContext.getContext().getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE) && packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    @Override
    public final void onHide() {
        super.onHide();
        prevX = Integer.MAX_VALUE;
        // Back to the sentinel so the next motion sample reseeds the previous rotation and no
        // crossing spans the hidden period.
        prevY = Integer.MAX_VALUE;
    }

    @Override
    public final void onMotionData(float rotationX, float rotationY, float azimuth, float gravityX, float gravityY)
    {
        // Outside mode 2, the first sample seeds prev, so crossesAngle compares the sample with
        // itself rather than with the sentinel.
        if (this.mode != 2 && (prevX == Integer.MAX_VALUE || prevY == Integer.MAX_VALUE)) {
            prevX = rotationX;
            prevY = rotationY;
        }

        // Prev keeps following the sensor under auto render, so the first check after it turns off
        // compares with the latest sample.
        if (autoRender) {
            prevX = this.mode == 2 ? (float) Math.atan2(gravityY, gravityX) : rotationX;
            prevY = this.mode == 2 ? prevX : rotationY;
            return;
        }

        // mode 2: a single angle derived from gravity drives the x value
        if (this.mode == 2) {
            float pitch = (float) Math.atan2(gravityY, gravityX);
            if (prevX == Integer.MAX_VALUE || prevY == Integer.MAX_VALUE) {
                prevX = pitch;
                prevY = pitch;
            }
            // Not inverted: pitch at minX gives 0, at maxX 100, and 0 rad gives 50.
            float deviationX = (pitch - this.minX) * 100 / (this.maxX - this.minX);
            getSyncable().propagateValue("x", Math.min(Math.max((float) 0, deviationX), (float) 100), false, true);

            // The same angle is tested against both marker coordinates, and prev then always moves
            // to the current pitch.
            checkMarkerHit(pitch, pitch);
            prevX = pitch;
            prevY = pitch;

            return;
        }

        if (!useAccelerometer) {
            // Bit 1 of axisMask suppresses x and bit 2 suppresses y; with useAccelerometer set
            // neither is published here.
            if ((axisMask & 1) == 0) {
                // Inverted: rotationX at minX gives 100, at maxX 0, and 0 rad gives 50.
                float deviationX = 100 - ((rotationX - minX) * 100 / (maxX - minX));
                getSyncable().propagateValue("x", Math.min(Math.max((float) 0, deviationX), (float) 100), false, true);
            }
            if ((axisMask & 2) == 0) {
                // rotationY of -5° gives 0 and 60° gives 100, so 27.5° gives 50.
                float deviationY = (rotationY - minY) * 100 / (maxY - minY);
                getSyncable().propagateValue("y", Math.min(Math.max((float) 0, deviationY), (float) 100), false, true);
            }
        }

        // Prev moves only when a marker fires, so crossings are measured from the last hit or the
        // first sample.
        if (checkMarkerHit(rotationX, rotationY)) {
            prevX = rotationX;
            prevY = rotationY;
        }
    }

    @Override
    public final void onOrientationChanged(float x, float y, float z)
    {
        if (autoRender) {
            return;
        }

        tiltX += x / 10;
        tiltY += y / 10;
        // Bounds are 20 times the angle ranges, so tiltX stays within about -7 to 7.
        tiltX = Math.min(Math.max(minX*20, tiltX), maxX*20);
        tiltY = Math.min(Math.max(minY*20, tiltY), maxY*20);

        if ((axisMask & 1) == 0) {
            float deviationX = 100 - ((tiltX - minX * 20) * 100 / (maxX * 20 - minX * 20));
            getSyncable().propagateValue("x", Math.min(Math.max((float) 0, deviationX), (float) 100), false, true);
        }
        if ((axisMask & 2) == 0) {
            // Inverted like x: tiltY at the lower bound gives 100 and at the upper bound 0.
            float deviationY = 100 - ((tiltY - minY * 20) * 100 / (maxY * 20 - minY * 20));
            getSyncable().propagateValue("y", Math.min(Math.max((float) 0, deviationY), (float) 100), false, true);
        }
    }

    @Override
    public final void setMarkers(Map<String, Object> data)
    {
        if (data == null || data.size() <= 0) {
            properties = new HashMap<>();
        } else {
            for (String id : data.keySet()) {
                properties.put(((Map<String, Object>) data.get(id)).get("data"), id);
            }
        }
        sortedKeys = new ArrayList<>(properties.keySet());
        // Keys must be [x, y] lists in degrees; sorting by x then y decides which marker wins when
        // several are crossed in one sample.
        Collections.sort(sortedKeys, new AngleComparator());
    }

    public final boolean checkMarkerHit(float rotationX, float rotationY)
    {
        if (autoRender) {
            return false;
        }

        for (Object value: sortedKeys) {
            @SuppressWarnings("unchecked")
            ArrayList<Object> coord = (ArrayList<Object>) value;
            float valueX = (float) Math.toRadians(((Number) coord.get(0)).doubleValue());
            float valueY = (float) Math.toRadians(((Number) coord.get(1)).doubleValue());
            // Marker degrees become radians and are tested on the -π to π circle.
            boolean xMatches = PlaybackUtils.crossesAngle(valueX, rotationX, prevX, (float)Math.toRadians(-180), (float)Math.toRadians(180));
            boolean yMatches = PlaybackUtils.crossesAngle(valueY, rotationY, prevY, (float)Math.toRadians(-180), (float)Math.toRadians(180));

            // With no mask both axes must cross; bit 1 needs only y, bit 2 only x, and with both
            // bits either one is enough.
            if ((axisMask == 0 && xMatches && yMatches) || ((axisMask & 1) != 0 && yMatches) || ((axisMask & 2) != 0 && xMatches)) {
                String id = (String) properties.get(coord);
                ((UnitManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + id.replace("\\", "\\\\").replace("'", "\\'") + "'])", null);
                if (sortedKeys.size() > 1) getSyncable().propagateValue("markers", (float)(sortedKeys.indexOf(coord)*100)/(sortedKeys.size()-1), false, false);
                return true;
            }
        }
        return false;
    }
}
