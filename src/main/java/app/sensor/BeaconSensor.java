/*
 * Turns beacon distance readings into script events and synchronized values. onDistance stores
 * each reading, and sendSynchronizationStatus turns it into a clamped "accuracy" percentage. The
 * same reading is then matched against zones that setMarkers builds from marker data and sorts
 * with ZoneComparator. In properties, each zone maps to its marker id. lastMarker suppresses
 * repeat MARKER events until the zone changes, or until onHide or onDetach clear it. While
 * autoRender is set, onDistance ignores readings and onClosest returns false.
 */
package app.sensor;

import android.content.Context;

import app.context.AppContext;

import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import app.core.EventStringBuilder;

import app.listener.BeaconFilter;


import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class BeaconSensor extends SensorTrigger implements BeaconFilter {

    public String uuid = null;

    public String identifier = null;

    /**
     * Distance that maps to 100 percent accuracy; readings at or beyond it clamp to 100.
     */
    public double maxDistance = 20.0d;

    /**
     * -1 means no reading yet, and sendSynchronizationStatus sends nothing until a distance arrives.
     */
    public double distance = -1.0d;

    public String lastMarker = null;

    public BeaconSensor(Context context) {
        super(context);
    }

    @Override
    public final void onHide() {
        super.onHide();
        this.lastMarker = null;
    }

    @Override
    public final boolean isSupported() {
        return AppContext.getInstance().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
    }

    @Override
    public final String getUuid() {
        return this.uuid;
    }

    @Override
    public final String getIdentifier() {
        return this.identifier;
    }

    @Override
    public final void onDistance(double distance) {
        if (!this.autoRender) {
            this.distance = distance;
            sendSynchronizationStatus(false, false);
            double currentDistance = this.distance;
            if (!this.autoRender) {
                // Zones are walked in ZoneComparator order, so where zones overlap the one with
                // the lowest min wins, and the lowest max breaks ties. A distance below every min,
                // or at or above every max, reports nothing.
                Iterator it = this.sortedKeys.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Map zone = (Map) it.next();
                    double min = ((Number) zone.get("min")).doubleValue();
                    double max = ((Number) zone.get("max")).doubleValue();
                    // Only the first zone containing the distance is reported
                    if (currentDistance >= min && currentDistance < max) {
                        String marker = (String) this.properties.get(zone);
                        if (!marker.equals(this.lastMarker)) {
                            RenderManager renderManager = this.manager;
                            // Backslashes are escaped before single quotes; the reverse order
                            // would double the backslash added for each quote and break the
                            // JavaScript string literal.
                            String script = EventStringBuilder.build(new StringBuilder("window.core.triggerEvent('"), this.proxyId, "', 'MARKER', ['", marker.replace("\\", "\\\\").replace("'", "\\'"), "'])");
                            ((UnitManager) renderManager).evaluateScript(script, null);
                            if (this.sortedKeys.size() > 1) {
                                // Position of the zone as a percentage of the sorted list: with
                                // three zones, index 1 gives 100 / 2 = 50. A single zone would
                                // divide by zero, hence the size check.
                                getSyncable().propagateValue("markers", (float) (this.sortedKeys.indexOf(zone) * 100) / (this.sortedKeys.size() - 1), false, false);
                            }
                            this.lastMarker = marker;
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final boolean sendSynchronizationStatus(boolean internal, boolean force) {
        double distance = this.distance;
        if (distance != -1.0d) {
            // Example: distance 5 with maxDistance 20 gives 25, while distance 30 gives 150,
            // clamped to 100.
            return getSyncable().propagateValue("accuracy", (float) Math.min(Math.max(0.0d, (distance * 100.0d) / this.maxDistance), 100.0d), internal, force);
        }
        return false;
    }

    @Override
    public final void onDetach() {
        this.attached = false;
        this.lastMarker = null;
    }

    @Override
    public final boolean onClosest() {
        if (this.autoRender) {
            return false;
        }
        RenderManager renderManager = this.manager;
        String script = EventStringBuilder.build(new StringBuilder("window.core.triggerEvent('"), this.proxyId, "', 'DEVICE_BEACON_CLOSEST')");
        ((UnitManager) renderManager).evaluateScript(script, null);
        return true;
    }

    @Override
    public final void setMarkers(Map<String, Object> map) {
        if (map == null || map.size() <= 0) {
            // A null or empty map replaces the zones wholesale, while a non-empty map is merged
            // into the existing entries.
            this.properties = new HashMap<>();
        } else {
            for (String marker : map.keySet()) {
                // Each marker's "data" map becomes the key, so it must hold Number "min" and "max"
                // values for sorting and matching. Two markers with equal data maps collapse into
                // a single entry.
                this.properties.put(((Map) map.get(marker)).get("data"), marker);
            }
        }
        this.sortedKeys = new ArrayList(this.properties.keySet());
        Collections.sort(this.sortedKeys, new ZoneComparator());
    }
}
