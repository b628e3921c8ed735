/*
 * Maps a 0–100 sync value onto one entry of the "stacks" list in the view's data, and reports the
 * current entry back as a percentage. setPropertyValue picks the entry. When the entry changes, it
 * marks the synchronizer busy and tells the script side to switch layer. sendSynchronizationStatus
 * does the reverse mapping. updateProperties forwards the map's stackId as a MARKER event once
 * readyToDraw is set.
 */
package app.crop;

import app.properties.PropertySynchronizer;

import app.sync.Syncable;

import com.dratazo.sdk.core.ui.manager.UnitManager;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

public class StackLayerView extends MeasuredMapView implements Syncable {
    public PropertySynchronizer syncable = null;
    /**
     * The stack entry last chosen by setPropertyValue. It is compared with equals, so the script
     * is only called when the layer actually changes.
     */
    public String currentLayer = null;

    public StackLayerView(Context context) {
        super(context);
    }

    @Override
    public void updateProperties(Map map) {
        if (readyToDraw) {
            String stackId = (String)map.get("stackId");

            ((UnitManager)manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + stackId + "'])", null);
        }
    }

    @Override
    public PropertySynchronizer getSyncable() {
        if (syncable == null) {
            syncable = new PropertySynchronizer(this);
        }

        return syncable;
    }

    @Override
    public void setPropertyValue(String propertyKey, float value, boolean internal) {
        ArrayList stacks = (ArrayList) data.get("stacks");

        if (stacks == null || stacks.isEmpty())
            return;

        int count = stacks.size();

        value = Math.min(value, 100);
        value = Math.max(value, 0);

        // The value is clamped first, so the index stays in 0..count-1. Example: with 5 stacks, a
        // value of 60 gives round(60*4/100) = round(2.4) = 2.
        int index = Math.round(value * (count - 1) / (100));

        String strValue = (String) stacks.get(index);

        if (currentLayer == null || ! currentLayer.equals(strValue)) {
            getSyncable().busy = true;

            currentLayer = strValue;

            ((UnitManager) manager).evaluateScript("window.core.triggerFunction('" + proxyId + "', 'layer', [{ layerId: " + index + ", fromView: true}, " + (internal ? "0" : "undefined") + "])", null);
        }
    }

    @Override
    public boolean sendSynchronizationStatus(boolean internal, boolean force) {
        boolean done = false;

        ArrayList stacks = (ArrayList) data.get("stacks");

        // At least two stacks are needed, because the percentage divides by size-1. The division
        // is integer: index 1 of 4 stacks gives 100/3 = 33.
        if (stacks != null && stacks.size() > 1 && currentLayer != null)
            done = getSyncable().propagateValue("states", (100 * stacks.indexOf(currentLayer)) / (stacks.size() - 1), internal, force);

        return done;
    }
}
