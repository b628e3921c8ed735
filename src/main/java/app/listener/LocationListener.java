/*
 * Receives each location fix, or word that no provider can give one.
 */
package app.listener;

import android.location.Location;

/**
 * Fed by LocationProviderSensor.
 */
public interface LocationListener {
    void onLocationChanged(Location location);

    void onLocationUnavailable();
}
