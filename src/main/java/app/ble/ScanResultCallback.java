/*
 * Handles scan results and the GATT client side of each peer. onScanResult connects once per
 * device and records the BluetoothGatt in connectedGatts. After service discovery, the notifiable
 * characteristics the units want are queued in detector.descriptorQueue, and the battery level is
 * read if the peer has one. Each read, descriptor write or characteristic write completion then
 * calls writeNextCharacteristic, so the client's operations are issued one after another. Notified
 * values go to handleCharacteristicRead, and a disconnect removes the connection and closes it.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.UUID;

import app.log.Logger;

/**
 * The detector's central side: connects to each peer found advertising the units' services,
 * subscribes to their characteristics, reads their battery level, and reports what they notify.
 */
public final class ScanResultCallback extends ScanCallback {
    /**
     * The standard Battery Service UUID.
     */
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    public final BleDetectorView detector;

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery starts as soon as the link is up; nothing is queued until it finishes.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (detector.lock) {
                    // Removing the device lets a later scan result connect to it again.
                    detector.connectedGatts.remove(gatt.getDevice());
                }
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery queues nothing and starts no read, so that peer stays connected
            // but reports nothing.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            synchronized (detector.lock) {
                if (detector.serviceUuids != null) {
                    for (ParcelUuid serviceUuid : detector.serviceUuids) {
                        BluetoothGattService service = gatt.getService(serviceUuid.getUuid());
                        ArrayList<UUID> wanted = detector.serviceCharacteristics.get(serviceUuid);
                        if (service == null || wanted == null) continue;
                        for (UUID uuid : wanted) {
                            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
                            // Only characteristics with the notify property are queued; any other
                            // characteristic the units want is skipped.
                            if (characteristic != null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                detector.descriptorQueue.add(characteristic);
                            }
                        }
                    }
                }
            }
            BluetoothGattService battery = gatt.getService(BATTERY_SERVICE);
            BluetoothGattCharacteristic level = battery == null ? null : battery.getCharacteristic(BleDetectorView.batteryLevelUuid);
            // The battery is read first; the subscriptions follow its answer.
            if (level == null || !gatt.readCharacteristic(level)) {
                // With no battery level, or a read that does not start, no onCharacteristicRead
                // will follow, so the queue is started here instead.
                detector.writeNextCharacteristic(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only successful reads are reported, but the queue moves on either way, so one
                // failed read does not stall it.
                BleDetectorView.handleCharacteristicRead(detector, characteristic, false);
            }
            detector.writeNextCharacteristic(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notified values come as chunks closed by "EOM".
            BleDetectorView.handleCharacteristicRead(detector, characteristic, true);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Each completed descriptor write advances the queue, whatever its status.
            detector.writeNextCharacteristic(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            detector.writeNextCharacteristic(gatt);
        }
    };

    public ScanResultCallback(BleDetectorView detector) {
        this.detector = detector;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        synchronized (detector.lock) {
            // A device already in connectedGatts is skipped, so repeated scan results for the same
            // peer open only one connection.
            if (detector.connectedGatts.containsKey(device)) return;
            try {
                // autoConnect is false, so the connection is attempted directly now rather than
                // waiting for the device to appear.
                BluetoothGatt gatt = device.connectGatt(detector.getContext(), false, gattCallback);
                // A null gatt is not recorded, so the next scan result for that device tries
                // again.
                if (gatt != null) detector.connectedGatts.put(device, gatt);
            } catch (SecurityException e) {
                Logger.warn("PSCBLEDetectorView", "connect refused: " + e.getMessage());
            }
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        Logger.warn("PSCBLEDetectorView", "BLE scan failed: " + errorCode);
        // Marks the scan as stopped after the platform reports a failure.
        detector.scanning = false;
    }
}
