package app.listener;

/**
 * Fed by OrientationSensor with the accelerometer values (m/s2).
 */
public interface OrientationListener {
    void onOrientationChanged(float x, float y, float z);
}
