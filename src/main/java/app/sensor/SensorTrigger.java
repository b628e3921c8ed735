/*
 * Base for widgets driven by device sensors. The inherited properties map holds each marker key
 * with its marker id, and sortedKeys keeps those keys in the order checkMarkers walks them;
 * subclasses decide when a key is reached through isMarkerReached and state support through
 * isSupported. With autoRender off, resuming, updating properties or leaving auto render calls
 * reportUnsupported, which sends OBJECT_UNSUPPORTED when the sensor is missing.
 */
package app.sensor;

import app.properties.PropertySynchronizer;

import android.content.Context;

import app.control.PlayerControl;
import app.sync.Syncable;

import com.dratazo.sdk.core.ui.manager.UnitManager;

import app.crop.BaseWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SensorTrigger extends BaseWidget implements Syncable, PlayerControl {

    public PropertySynchronizer syncable = null;
    public int axisMask = 0;

    public ArrayList sortedKeys = new ArrayList<>();
    public Map<String, Object> observableUnits = null;

    public SensorTrigger(Context context) {
        super(context);
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        if (attached && !autoRender) {
            reportUnsupported();
        }
    }

    @Override
    public final void updateProperties(Map data) {
        super.updateProperties(data);
        if (rendered && !autoRender) {
            reportUnsupported();
        }
    }

    @Override
    public void setMarkers(Map<String, Object> data)
    {
        if (data == null || data.size() <= 0) {
            properties = new HashMap<>();
        } else {
            for (String id : data.keySet()) {
                properties.put(((Map<String, Object>) data.get(id)).get("data"), id);
            }
        }
        sortedKeys = new ArrayList<>(properties.keySet());
        // NumberComparator casts each key to Number, so markers passed here must carry numeric
        // data.
        Collections.sort(sortedKeys, new NumberComparator());
    }

    @Override
    public final void setObservableUnits(Map value) {
        observableUnits = value;
    }

    @Override
    public void setAutoRender(Boolean autoRender) {
        boolean wasAutoRender = this.autoRender;
        this.autoRender = autoRender;
        // Reports only on a switch from auto render to manual while rendered and attached.
        if (rendered && attached && wasAutoRender && !autoRender) {
            reportUnsupported();
        }
    }

    public final void reportUnsupported()
    {
        if (!isSupported())
            ((UnitManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_UNSUPPORTED')", null);
    }

    /**
     * Defaults to true, so the base class never reports unsupported.
     */
    public boolean isSupported() { return true; }

    @Override
    public void setPropertyValue(String property, float value, boolean isFinal) {}

    @Override
    public boolean sendSynchronizationStatus(boolean force, boolean extra) { return false; }

    public boolean isMarkerReached(long markerTime, long currentTime, long prevTime) { return false; }

    public final void checkMarkers(long currentTime, long prevTime)
    {
        // Only the first reached key in sorted order fires per call, because of the break below.
        for (Object value: sortedKeys) {
            Number key = (Number)value;
            // marker keys are in seconds, times in milliseconds
            if (!isMarkerReached((long)(key.doubleValue() * 1000), currentTime, prevTime)) {
                continue;
            }
            String id = (String) properties.get(value);
            ((UnitManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + id.replace("\\", "\\\\").replace("'", "\\'") + "'])", null);
            // Publishes the marker's position as a percentage: with 5 markers, index 2 gives 200 /
            // 4 = 50; a single marker is skipped so there is no division by zero.
            if (sortedKeys.size() > 1) getSyncable().propagateValue("markers", (float)(sortedKeys.indexOf(value)*100)/(sortedKeys.size()-1), false, false);
            break;
        }
    }

    @Override
    public final PropertySynchronizer getSyncable() {
        if (syncable == null) {
            syncable = new PropertySynchronizer(this);
        }
        return syncable;
    }
}
