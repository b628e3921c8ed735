/*
 * Registers this sensor with LocationManager for the GPS and network providers on start and
 * removes it on stop. Each fix that reaches onLocationChanged is handed by dispatch to the active
 * LocationListener units on its channels. dispatch(null) calls onLocationUnavailable instead,
 * which happens when start registers no provider or when a disable leaves neither provider on.
 */
package app.listener;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.dratazo.sdk.core.ui.manager.UnitManager;

import element.Element;

/**
 * The location detector (reserved id locationDetector): follows the GPS and network providers of
 * LocationManager and hands each fix, or the loss of every provider, to the active
 * LocationListener units.
 */
public final class LocationProviderSensor extends BaseSensor implements android.location.LocationListener {
    /**
     * Minimum time between updates in milliseconds; the minimum distance passed with it is 0, so
     * updates are not held back for lack of movement.
     */
    public static final long INTERVAL = 1000;

    public LocationManager locationManager;

    public LocationProviderSensor(final Context context) {
        super(context);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public final void start() {
        active = true;
        // Becomes true once at least one provider accepts the request; stays false when both are
        // off, the permission is missing or there is no location service.
        boolean started = false;
        if (locationManager != null) {
            for (final String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    if (locationManager.isProviderEnabled(provider)) {
                        locationManager.requestLocationUpdates(provider, INTERVAL, 0f, this, Looper.getMainLooper());
                        started = true;
                    }
                } catch (SecurityException | IllegalArgumentException ignored) {
                }
            }
        }
        // Units hear at once that no location will come, instead of waiting for a fix that never
        // arrives.
        if (!started) dispatch(null);
    }

    @Override
    public final void stop() {
        active = false;
        if (locationManager != null) {
            // One call drops both provider registrations, since both used this same listener.
            locationManager.removeUpdates(this);
        }
    }

    /** A null location tells the units that no provider can give one. */
    public final void dispatch(final Location location) {
        // Channel ids are resolved to units through the manager; units that are not
        // LocationListener or are inactive are skipped.
        for (final String channel : channelFilters.keySet()) {
            final Element unit = ((UnitManager) manager).getUnit(channel);
            if (unit instanceof LocationListener && unit.isActive()) {
                if (location == null) {
                    ((LocationListener) unit).onLocationUnavailable();
                } else {
                    ((LocationListener) unit).onLocationChanged(location);
                }
            }
        }
    }

    @Override
    public final void onLocationChanged(final Location location) {
        dispatch(location);
    }

    @Override
    public final void onProviderDisabled(final String provider) {
        // Checks both providers again instead of trusting the one named, so losing GPS while
        // network is on reports nothing.
        boolean any = false;
        for (final String name : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // A provider the device does not know throws IllegalArgumentException and counts
                // as off.
                any |= locationManager.isProviderEnabled(name);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (!any) dispatch(null);
    }

    /**
     * Nothing is registered here, so a provider turned on after start gives no updates until start
     * runs again.
     */
    @Override
    public final void onProviderEnabled(final String provider) {
    }

    @Override
    public final void onStatusChanged(final String provider, final int status, final Bundle extras) {
    }
}
