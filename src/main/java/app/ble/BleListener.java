package app.ble;

import java.util.ArrayList;
import java.util.UUID;

/**
 * A unit fed by BleDetectorView: its service and characteristic ids, and the detector's events
 * (0 value, 1 message, 2 adapter on/off, 3 pairing; see BleSensor).
 */
public interface BleListener {
    void dispatchEvent(int type, Object value, String characteristicUuid);

    String getServiceUuid();

    ArrayList<UUID> getCharacteristicUuids();
}
