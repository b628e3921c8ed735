/*
 * Turns raw Android motion sensor events into pitch, roll and azimuth, plus gravity aligned to the
 * screen, and pushes them to active MotionListener units on the registered channels. The
 * accelerometer and magnetometer give one absolute orientation, which is kept as a quaternion.
 * After that, those two sensors are unregistered and each gyroscope event rotates the quaternion
 * by the measured angular velocity. Gravity sensor events only refresh the screen-aligned gravity
 * pair. stop() clears the gyroscope timestamp so that integration restarts cleanly after the next
 * start().
 */
package app.listener;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Surface;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import java.util.Arrays;

import app.device.ActivityHelper;
import element.Element;

public final class OrientationSensor2 extends BaseSensor {

    /**
     * Null when the system service lookup fails; start() and stop() then register and unregister
     * nothing, and no events arrive.
     */
    public SensorManager sensorManager;

    /**
     * Read once in the constructor; both switch statements in onSensorChanged use this stored
     * value rather than the display's current rotation.
     */
    public int displayRotation;

    // -- Euler

    public float[] orientation = new float[3]; // Vector holding the device orientation

    // -- Quaternion

    public org.apache.commons.math3.complex.Quaternion rotation;

    /**
     * Filled in x, y, z, w order, the layout getRotationMatrixFromVector expects, from the
     * quaternion's vector part and then its scalar q0.
     */
    public float[] rotationVector = new float[4]; // Vector holding the device rotation
    public float[] rotationMatrix = new float[9]; // Vector holding the device rotation matrix

    // -- Delta quaternion

    public float[]  gyroscope = new float[3]; // Vector holding the device gyroscope
    /**
     * Holds the vector part in slots 0 to 2 and the scalar in slot 3, the reverse of the
     * Quaternion constructor's q0-first order.
     */
    public double[] deltaRotation = new double[4]; // Vector holding the device delta rotation
    /**
     * Seconds between the last two gyroscope events, derived from nanosecond timestamps; for
     * example, a 5,000,000 ns gap gives 0.005.
     */
    public float dT = 0;

    // -- General

    public float[] geomagnetic = new float[3]; // Vector holding the device magnetic field values

    /**
     * Set on the first accelerometer event where getRotationMatrix succeeds and never cleared
     * here, so after a restart the gyroscope keeps integrating from the old quaternion until a new
     * accelerometer reading rebuilds it.
     */
    public boolean hasOrientation = false;

    // -- Temporary float arrays to prevent redeclaring the arrays on each run

    public float[] gravity = new float[3]; // Vector holding the device gravity
    /**
     * Gravity sensor x and y, swapped or negated to match the stored display rotation; z is copied
     * unchanged, and only indices 0 and 1 reach listeners.
     */
    public float[] gravityScreen = new float[3]; // Vector holding the device gravity
    /**
     * Scratch outputs for the accelerometer branch; orientationTemp keeps the last successful
     * result, so a failed getRotationMatrix leaves the previous angles in use.
     */
    public float[] rotationMatrixTemp = new float[9];
    public float[] orientationTemp = new float[3];

    public long timestamp = 0;

    /**
     * Zero means there is no previous gyroscope sample, so the next event only records its time
     * and skips integration.
     */
    public long lastTimestamp = 0;

    public OrientationSensor2(final Context context) {
        super(context);

        // The activity is only used to read the display rotation; when the context is not a
        // PSCProjectFolderActivity, the helper's project activity is used instead.
        final Activity activity = (context instanceof PSCProjectFolderActivity) ? (PSCProjectFolderActivity) context : ActivityHelper.getProjectActivity();

        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

        displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    }
    
    @Override
    public final void start() {
        this.active = true;

        if (this.sensorManager != null) {
            // All four sensors report to this one listener at the fastest rate, and
            // onSensorChanged tells them apart by sensor type.
            this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
            this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
            this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    @Override
    public final void stop() {
        this.active = false;

        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this);
        }

        // Without this reset, the first gyroscope event after a restart would integrate over the
        // whole time the sensor was stopped.
        this.lastTimestamp = 0;
    }

    // -- SensorEventListener

    @Override
    public final void onSensorChanged(final SensorEvent event) {
        // Afin de pouvoir calculer l'orientation de l'appareil, il est n\u00e9cessaire d'utiliser les donn\u00e9es de gravit\u00e9 (gravity) et du champ magn\u00e9tique (geomagnetic)

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, gyroscope.length);

            // getRotationMatrix combines the gravity and geomagnetic vectors and returns false
            // when it cannot build a matrix; orientationTemp then keeps its previous values.
            if (SensorManager.getRotationMatrix(rotationMatrixTemp, null, gravity, geomagnetic)) {
                SensorManager.getOrientation(rotationMatrixTemp, orientationTemp);

                hasOrientation = true;
            }

            // Conversion vers un quaternion
            double cr = Math.cos(orientationTemp[0] / 2f);
            double sr = Math.sin(orientationTemp[0] / 2f);

            double cp = Math.cos(-orientationTemp[1] / 2f); // J'inverse le tangage
            double sp = Math.sin(-orientationTemp[1] / 2f); // J'inverse le tangage

            double cy = Math.cos(orientationTemp[2] / 2f);
            double sy = Math.sin(orientationTemp[2] / 2f);

            // Builds the quaternion from the half-angle cosines and sines of azimuth, negated
            // pitch and roll, q0 first. With all three angles zero, as before any successful
            // reading, every cosine is 1 and every sine 0, giving the identity (1, 0, 0, 0).
            rotation = new org.apache.commons.math3.complex.Quaternion(
                    cr * cp * cy - sr * sp * sy,
                    cr * sp * cy - sr * cp * sy,
                    cr * cp * sy + sr * sp * cy,
                    cr * sp * sy + sr * cp * cy
            );

            // Once an absolute orientation exists, the accelerometer and magnetometer are dropped,
            // so later changes come only from gyroscope integration until start() registers them
            // again.
            if (hasOrientation && sensorManager != null) {
                sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
                sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
            }
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, gyroscope.length);
        }

        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            System.arraycopy(event.values, 0, gyroscope, 0, gyroscope.length);

            // Ces mesures sont utilisées pour le calcul des variations de mouvement
            timestamp = event.timestamp;

            if (hasOrientation) {
                if (lastTimestamp != 0) {
                    dT = (timestamp - lastTimestamp) * 1.0e-9f;

                    // Normalize the gyroscope vectors
                    double d = Math.pow(gyroscope[0], 2) + Math.pow(gyroscope[1], 2) + Math.pow(gyroscope[2], 2);
                    // norm is the angular speed in rad/s, and dividing by it leaves a unit
                    // rotation axis; below 1e-9 the axis is left as is, and the angle below is
                    // then near zero, so the delta is close to identity.
                    final float norm = (float)Math.sqrt(d);

                    if (norm > 1.0e-9f) {
                        gyroscope[0] /= norm;
                        gyroscope[1] /= norm;
                        gyroscope[2] /= norm;
                    }

                    // Half the angle turned during dT. Example: 2 rad/s over 0.005 s turns 0.01
                    // rad, so f is 0.005, its sine about 0.005 and its cosine about 0.9999875, a
                    // delta that moves the rotation only slightly.
                    final double f = (norm * dT) / 2;
                    final float d_sin_a = (float)Math.sin(f);
                    final float d_co_a = (float)Math.cos(f);

                    deltaRotation[0] = d_sin_a * gyroscope[0];
                    deltaRotation[1] = d_sin_a * gyroscope[1];
                    deltaRotation[2] = d_sin_a * gyroscope[2];
                    deltaRotation[3] = d_co_a;

                    double a0 = deltaRotation[3];
                    double[] v = Arrays.copyOfRange(deltaRotation, 0, 3);

                    if (v.length != 3) {
                        throw new org.apache.commons.math3.exception.DimensionMismatchException(v.length, 3);
                    }

                    double x0 = v[0];
                    double y0 = v[1];
                    double z0 = v[2];

                    final double w = rotation.getQ0();
                    final double x = rotation.getQ1();
                    final double y = rotation.getQ2();
                    final double z = rotation.getQ3();

                    // Hamilton product rotation ⊗ delta, which applies the delta in the device
                    // frame. Components q0 to q3 are read as w, x, y and z.
                    rotation = new org.apache.commons.math3.complex.Quaternion(
                            w * a0 - x * x0 - y * y0 - z * z0,
                            y * z0 + (x * a0 + w * x0) - z * y0,
                            z * x0 + (y * a0 + (w * y0 - x * z0)),
                            z * a0 + (x * y0 + w * z0 - y * x0)
                    );
                }

                // Stored only once orientation exists, so the first gyroscope event after that
                // sees zero and only records its time; later dT values span consecutive events.
                lastTimestamp = timestamp;
            }
        }

        if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            // Orientation de la gravité prise en fonction de l'orientation de l'écran
            gravityScreen[0] = event.values[0];
            gravityScreen[1] = event.values[1];
            gravityScreen[2] = event.values[2];

            // Maps device-frame gravity onto screen axes for the stored rotation; for ROTATION_0 a
            // reading of x=3, y=9 becomes (9, -3), while ROTATION_90 passes x and y through
            // unchanged.
            switch (displayRotation) {
                case Surface.ROTATION_0:
                    gravityScreen[0] = event.values[1];
                    gravityScreen[1] = -event.values[0];
                    break;
                case Surface.ROTATION_90:
                    gravityScreen[0] = event.values[0];
                    gravityScreen[1] = event.values[1];
                    break;
                case Surface.ROTATION_180:
                    gravityScreen[0] = -event.values[1];
                    gravityScreen[1] = event.values[0];
                    break;
                case Surface.ROTATION_270:
                    gravityScreen[0] = -event.values[0];
                    gravityScreen[1] = -event.values[1];
                    break;
            }
        }

        // Accelerometer, magnetometer and gravity events stop here, so listeners are notified once
        // per gyroscope event and at its rate.
        if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE) return;

        // Skipped until an orientation exists; orientation then keeps its initial zeros, and those
        // are what listeners receive.
        if (hasOrientation) {
            rotationVector[0] = (float)rotation.getVectorPart()[0];
            rotationVector[1] = (float)rotation.getVectorPart()[1];
            rotationVector[2] = (float)rotation.getVectorPart()[2];
            rotationVector[3] = (float)rotation.getQ0();

            SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);

            final int worldAxisX;
            final int worldAxisY;

            float[] outputR = new float[9];

            // remapCoordinateSystem writes into outputR a matrix whose axes follow the screen for
            // the stored rotation, so the angles read below are relative to the screen rather than
            // the device.
            switch (displayRotation) {
                case Surface.ROTATION_90:
                    worldAxisX = SensorManager.AXIS_MINUS_X;
                    worldAxisY = SensorManager.AXIS_MINUS_Y;
                    SensorManager.remapCoordinateSystem(rotationMatrix, worldAxisX, worldAxisY, outputR);

                    break;
                case Surface.ROTATION_180:
                    worldAxisX = SensorManager.AXIS_MINUS_Y;
                    worldAxisY = SensorManager.AXIS_X;
                    SensorManager.remapCoordinateSystem(rotationMatrix, worldAxisX, worldAxisY, outputR);

                    break;
                case Surface.ROTATION_270:
                    worldAxisX = SensorManager.AXIS_X;
                    worldAxisY = SensorManager.AXIS_Y;
                    SensorManager.remapCoordinateSystem(rotationMatrix, worldAxisX, worldAxisY, outputR);

                    break;
                case Surface.ROTATION_0:
                    worldAxisX = SensorManager.AXIS_Y;
                    worldAxisY = SensorManager.AXIS_MINUS_X;
                    SensorManager.remapCoordinateSystem(rotationMatrix, worldAxisX, worldAxisY, outputR);

                    break;
            }

            // rotationMatrix now refers to a new array on every gyroscope event instead of reusing
            // the initial nine-element one.
            rotationMatrix = outputR;

            SensorManager.getOrientation(rotationMatrix, orientation);
        }

        // getOrientation fills azimuth, pitch and roll at indices 0, 1 and 2, in radians; they are
        // reordered here to match onMotionData's parameter order.
        final float pitch = orientation[1];
        final float roll = orientation[2];
        final float azimuth = orientation[0];

        // Each registered channel is resolved through the manager, which must be a UnitManager;
        // only active MotionListener units get the values, and other units are skipped.
        for (final String channel : channelFilters.keySet()) {
            final Element unit = ((UnitManager) manager).getUnit(channel);

            if (unit != null && unit instanceof MotionListener && unit.isActive()) {
                ((MotionListener)unit).onMotionData(pitch, roll, azimuth, gravityScreen[0], gravityScreen[1]);
            }
        }
    }
}
