package app.sync;

import app.properties.PropertySynchronizer;

/**
 * A unit whose values (time, position, state...) are linked to other units' values as percentages.
 */
public interface Syncable {
    PropertySynchronizer getSyncable();

    /** Publishes the current value to the linked units; true when it was sent. */
    boolean sendSynchronizationStatus(boolean internal, boolean force);

    /** Takes a linked unit's value, 0..100, for the given property. */
    void setPropertyValue(String property, float value, boolean animated);
}
