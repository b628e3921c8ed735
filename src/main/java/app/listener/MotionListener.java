package app.listener;

/**
 * Fed by OrientationSensor2 with the device rotation (radians) and the screen-aligned gravity.
 */
public interface MotionListener {
    void onMotionData(float rotationX, float rotationY, float azimuth, float gravityX, float gravityY);
}
