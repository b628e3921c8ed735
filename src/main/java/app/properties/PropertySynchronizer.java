/*
 * Copies one element's property value to the linked properties of other elements. The link table
 * comes from a PropertyMapView fetched from the element's unit manager under "synchroListener".
 * Its links map holds, per proxy id, a map from property name to a list of target maps carrying
 * "_id", "property" and "reverse". Its reverseObjects map marks source properties as inverted.
 * Each Syncable target gets the value, or 100 minus it when exactly one of inversion and reverse
 * applies. The busy flag blocks propagation while set and is cleared on return unless keepBusy is
 * true.
 */
package app.properties;

import app.crop.PropertyMapView;
import app.sync.Syncable;

import com.dratazo.sdk.core.ui.manager.UnitManager;

import element.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class PropertySynchronizer {
    public Element element = null;

    /**
     * Cached after the first successful lookup. A null result is looked up again on the next call.
     */
    public PropertyMapView synchroListener = null;
    /**
     * A property propagates only if it has a non-null entry here. The Boolean value itself is not
     * checked, so false still counts.
     */
    public Map<String, Boolean> propertyFlags = new HashMap<>();
    /**
     * Not set to true in this class. While it is true, propagateValue only returns false and
     * clears the flag unless keepBusy is set.
     */
    public boolean busy = false;

    public PropertySynchronizer(Element element) {
        super();
        this.element = element;
    }

    public final boolean propagateValue(String property, float value, boolean keepBusy, boolean animated) {
        boolean propagated = true;
        // Returns false without a lookup when busy, when no flags exist, or when the property is
        // not flagged.
        if (!this.busy && this.propertyFlags.size() > 0 && this.propertyFlags.get(property) != null) {
            if (this.synchroListener == null) {
                this.synchroListener = (PropertyMapView)((UnitManager)this.element.getManager()).getUnit("synchroListener");
            }

            PropertyMapView listener = this.synchroListener;
            if (listener != null) {
                // A NaN value is sent as 100.
                float percent = Float.isNaN(value) ? 100.0F : value;
                String proxyId = this.element.getProxyId();
                Map targets = (Map)listener.links.get(proxyId);
                if (targets != null && ((Map)listener.links.get(proxyId)).get(property) != null) {
                    for (Map target : (ArrayList<Map>)targets.get(property)) {
                        String targetId = (String)target.get("_id");
                        String targetProperty = (String)target.get("property");
                        // Skips a link that points back at the source property itself.
                        if (targetId.equals(proxyId) && targetProperty.equals(property)) {
                            continue;
                        }

                        Boolean inverted = Boolean.FALSE;
                        Map eventMap = listener.reverseObjects;
                        if (eventMap != null && eventMap.get(proxyId + property) != null) {
                            inverted = (Boolean)listener.reverseObjects.get(proxyId + property);
                        }

                        // Starts at 1 for an inverted source. A reversed link adds 1, so both
                        // together give 2 and no flip. Exactly one flips the value, e.g. 30
                        // becomes 70.
                        int reverseCount;
                        if (inverted != null && inverted) {
                            reverseCount = 1;
                        } else {
                            reverseCount = 0;
                        }

                        Element unit = ((UnitManager)listener.manager).getUnit(targetId);
                        if (unit != null && (unit instanceof Syncable)) {
                            float targetValue = percent;
                            // Every target map must carry a Boolean "reverse", because a missing
                            // one fails on unboxing.
                            if ((Boolean)target.get("reverse")) {
                                reverseCount = reverseCount + 1;
                            }

                            // An inverted source and a reversed link cancel each other out.
                            if (reverseCount == 1) {
                                targetValue = 100.0F - targetValue;
                            }

                            ((Syncable)unit).setPropertyValue(targetProperty, targetValue, animated);
                        }
                    }
                }
            } else {
                propagated = false;
            }
        } else {
            propagated = false;
        }

        // Runs on every path, including the early false returns.
        if (!keepBusy) {
            this.busy = false;
        }

        return propagated;
    }
}
