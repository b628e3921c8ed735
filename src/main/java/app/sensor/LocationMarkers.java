/*
 * Fires MARKER events for geographic markers as location updates arrive. setMarkers fills the
 * inherited properties map with each marker's data map as key and its id as value.
 * onLocationChanged measures the distance to every marker with a readable lat and lng and records
 * per id in insideMarkers whether it was inside, so enter and exit flags fire only on a change.
 * onLocationUnavailable reports through the marker whose data id is locationError.
 */
package app.sensor;

import app.context.AppContext;
import app.device.JsonUtil;
import app.listener.LocationListener;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import com.dratazo.sdk.core.ui.manager.UnitManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class LocationMarkers extends SensorTrigger implements LocationListener {

    /**
     * Keyed by marker id; an id missing here counts as outside, so after clear a marker with the
     * enter flag fires again on its next inside update.
     */
    public HashMap<String, Boolean> insideMarkers = new HashMap<>();
    public Location lastLocation = null;

    public LocationMarkers(Context context) {
        super(context);
    }

    @Override
    public final void clear() {
        super.onHide();
        insideMarkers = new HashMap<>();
    }

    @Override
    public final void onLocationChanged(Location location) {
        // True on the first update and whenever latitude or longitude differs from the last fix;
        // only then are observable units notified after the loop.
        Boolean changed = (lastLocation == null || lastLocation.getLatitude() != location.getLatitude() || lastLocation.getLongitude() != location.getLongitude());
        lastLocation = location;
        for (Object value : properties.keySet()) {
            Map<String, Object> map = (Map<String, Object>)value;
            Object lat = map.get("lat");
            Object lng = map.get("lng");
            // A missing or non-numeric lat or lng leaves NaN, and the marker is skipped below.
            double valueLat = Double.NaN; if (lat instanceof String) valueLat = Double.parseDouble((String) lat); else if (lat instanceof Number) valueLat = ((Number) lat).doubleValue();
            double valueLng = Double.NaN; if (lng instanceof String) valueLng = Double.parseDouble((String) lng); else if (lng instanceof Number) valueLng = ((Number) lng).doubleValue();

            if (!Double.isNaN(valueLat) && !Double.isNaN(valueLng)) {
                Location markerLocation = new Location(location.getProvider());
                markerLocation.setLatitude(valueLat);
                markerLocation.setLongitude(valueLng);
                Boolean initialInside = insideMarkers.get((String) properties.get(value));
                if (initialInside == null) initialInside = false;
                Object enter = map.get("enter");
                Boolean enterEvent = false;
                if (enter != null && enter instanceof Boolean) {
                    enterEvent = (Boolean) enter;
                }
                Object exit = map.get("exit");
                Boolean exitEvent = false;
                if (exit != null && exit instanceof Boolean) {
                    exitEvent = (Boolean) exit;
                }

                Object radius = map.get("radius");
                // -1 stands for no usable radius, so a radius stored as exactly -1 is treated like
                // a missing one.
                double radiusValue = -1; if (radius instanceof String) radiusValue = Double.parseDouble((String) radius); else if (radius instanceof Number) radiusValue = ((Number) radius).doubleValue();
                // no radius on the marker: fall back to the widget's detection distance
                if (radiusValue == -1) radiusValue = ((Number) data.get("detectionDistance")).doubleValue();

                // distanceTo gives metres, so radius and detectionDistance are read as metres; a
                // distance equal to the radius counts as outside.
                Boolean inside = location.distanceTo(markerLocation) < radiusValue;
                // With neither flag the event fires on every update while inside; with enter it
                // fires only when the stored state was outside, with exit only when it was inside
                // and now is not. For example, enter=true and three inside updates in a row fire
                // once.
                if ((inside && !enterEvent && !exitEvent)
                        || (inside && enterEvent && !initialInside)
                        || (!inside && exitEvent && initialInside)) {
                    ((UnitManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + ((String) properties.get(value)).replace("\\", "\\\\").replace("'", "\\'") + "'])", null);
                }
                // Stored after the event check, so the next update compares against this one.
                insideMarkers.put((String) properties.get(value), inside);
            }
        }

        if (changed && observableUnits != null) ((UnitManager) manager).evaluateScript("window.core.triggerFunction('" + proxyId + "', 'notifyUnits')", null);
    }

    @Override
    public final void onLocationUnavailable() {
        HashMap<String, Object> eventData = new HashMap<>();
        for (Object value : properties.keySet()) {
            if (!(value instanceof Map)) {
                continue;
            }
            String markerId = (String) properties.get(value);
            Map map = (Map) value;
            Object id = map.get("id");
            // Stops at the first marker whose data id is locationError and sends an empty JSON
            // object as event data.
            if ("locationError".equals(id)) {
                ((UnitManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + markerId.replace("\\", "\\\\").replace("'", "\\'") + "', " + JsonUtil.toJson(eventData, null) + "])", null);
                break;
            }
        }
    }

    @Override
    public final boolean isSupported() {
        return AppContext.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    @Override
    public final void setMarkers(Map<String, Object> data)
    {
        // No sort here, so sortedKeys follows HashMap order; a non-empty map adds to the current
        // properties and only null or empty replaces them.
        if (data == null || data.size() <= 0) {
            properties = new HashMap<>();
        } else {
            for (String id : data.keySet()) {
                properties.put(((Map<String, Object>) data.get(id)).get("data"), id);
            }
        }
        sortedKeys = new ArrayList<>(properties.keySet());
    }

}
