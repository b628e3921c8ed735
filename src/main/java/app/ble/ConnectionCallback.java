package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;

/**
 * The detector's GATT server side: peers connecting (paired), values they write (reported to the
 * units at once), their notification subscriptions, and the pacing of the detector's notifications.
 */
public final class ConnectionCallback extends BluetoothGattServerCallback {
    public final BleDetectorView detector;

    public ConnectionCallback(BleDetectorView detector) {
        this.detector = detector;
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            synchronized (detector.lock) {
                detector.connectedDevices.add(device);
            }
            BleDetectorView.onDevicePaired(detector, device);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            synchronized (detector.lock) {
                detector.connectedDevices.remove(device);
            }
            BleDetectorView.onDeviceUnpaired(detector, device);
        }
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue();
        if (offset > value.length) offset = value.length;
        byte[] part = new byte[value.length - offset];
        System.arraycopy(value, offset, part, 0, part.length);
        respond(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, part);
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        characteristic.setValue(value);
        BleDetectorView.handleCharacteristicRead(detector, characteristic, false);
        if (responseNeeded) respond(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                         boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        descriptor.setValue(value);
        if (responseNeeded) respond(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
    }

    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
        synchronized (detector.lock) {
            detector.notifyBusy = false;
            detector.notifyNextCharacteristic();
        }
    }

    public void respond(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
        try {
            if (detector.gattServer != null) detector.gattServer.sendResponse(device, requestId, status, offset, value);
        } catch (SecurityException ignored) {
        }
    }
}
