/*
 * Serves the detector's GATT server callbacks. Connected peers are tracked in
 * detector.connectedDevices under detector.lock. Reads are answered with the characteristic value
 * from the requested offset, and written values go to handleCharacteristicRead. Long writes are
 * buffered per device and characteristic in preparedWrites until the peer executes or cancels
 * them. Services are added one at a time through pendingServices, with each onServiceAdded
 * starting the next. onNotificationSent clears notifyBusy so the detector can send its next
 * notification.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The detector's GATT server side: peers connecting (paired), values they write (reported to the
 * units at once), their notification subscriptions, and the pacing of the detector's notifications.
 */
public final class ConnectionCallback extends BluetoothGattServerCallback {
    public final BleDetectorView detector;
    /**
     * Holds each device's unexecuted prepared writes, per characteristic, in arrival order. It is
     * guarded by its own monitor, separate from detector.lock.
     */
    private final Map<BluetoothDevice, Map<BluetoothGattCharacteristic, byte[]>> preparedWrites = new HashMap<>();
    /** The server takes one service add at a time: the rest wait here until the previous one is added. */
    public final ConcurrentLinkedQueue<BluetoothGattService> pendingServices = new ConcurrentLinkedQueue<>();

    public ConnectionCallback(BleDetectorView detector) {
        this.detector = detector;
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            synchronized (detector.lock) {
                detector.connectedDevices.add(device);
            }
            // The connection is reported as a pairing only after the device has been recorded in
            // connectedDevices.
            BleDetectorView.onDevicePaired(detector, device);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            synchronized (detector.lock) {
                detector.connectedDevices.remove(device);
            }
            // Drops any half-built long write, so a later connection from the same device starts
            // empty.
            synchronized (preparedWrites) { preparedWrites.remove(device); }
            BleDetectorView.onDeviceUnpaired(detector, device);
        }
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        // A null value reads as empty. An offset past the end is clamped, so the reply is empty
        // instead of failing: a 10-byte value read at offset 12 returns 0 bytes at offset 10.
        byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue();
        if (offset > value.length) offset = value.length;
        byte[] part = new byte[value.length - offset];
        System.arraycopy(value, offset, part, 0, part.length);
        respond(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, part);
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // A prepared write only buffers the chunk. The characteristic and the units are untouched
        // until onExecuteWrite.
        if (preparedWrite) {
            synchronized (preparedWrites) {
                Map<BluetoothGattCharacteristic, byte[]> pending = preparedWrites.get(device);
                if (pending == null) {
                    pending = new LinkedHashMap<>();
                    preparedWrites.put(device, pending);
                }
                // Each chunk is placed at its own offset in the buffer kept for that
                // characteristic, so chunks can build up a value longer than a single write.
                pending.put(characteristic, place(pending.get(characteristic), offset, value));
            }
            if (responseNeeded) respond(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            return;
        }
        // A plain write is stored on the characteristic and reported at once, with the same false
        // flag that is used for reads.
        characteristic.setValue(value);
        BleDetectorView.handleCharacteristicRead(detector, characteristic, false);
        if (responseNeeded) respond(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                         boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // The value is stored, for example a client's write to the notification config descriptor,
        // without telling the detector.
        descriptor.setValue(value);
        if (responseNeeded) respond(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
    }

    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        // The buffered writes are removed whether they are executed or cancelled, so a cancel
        // discards them.
        Map<BluetoothGattCharacteristic, byte[]> pending;
        synchronized (preparedWrites) {
            pending = preparedWrites.remove(device);
        }
        if (execute && pending != null) {
            for (Map.Entry<BluetoothGattCharacteristic, byte[]> e : pending.entrySet()) {
                e.getKey().setValue(e.getValue());
                BleDetectorView.handleCharacteristicRead(detector, e.getKey(), false);
            }
        }
        // A success reply with no value is sent in both cases.
        respond(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
    }

    /**
     * Grows the buffer as needed: an empty buffer given 4 bytes at offset 6 becomes 10 bytes long,
     * and bytes 0 to 5 stay zero until other chunks fill them. A null value counts as empty.
     */
    private static byte[] place(byte[] buffer, int offset, byte[] value) {
        byte[] v = value == null ? new byte[0] : value;
        byte[] out = buffer == null ? new byte[0] : buffer;
        if (offset + v.length > out.length) out = Arrays.copyOf(out, offset + v.length);
        System.arraycopy(v, 0, out, offset, v.length);
        return out;
    }

    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
        // The status is not checked, so the next queued service is added even after a failed add
        // and the queue does not stall.
        addNextService();
    }

    /**
     * Called once to start the chain and again from each onServiceAdded. An empty queue or a null
     * server ends the chain.
     */
    public void addNextService() {
        BluetoothGattService service = pendingServices.poll();
        if (service != null && detector.gattServer != null) detector.gattServer.addService(service);
    }

    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
        synchronized (detector.lock) {
            // Under detector.lock, the busy flag is cleared before the next queued notification is
            // requested, so notifications go out one after another.
            detector.notifyBusy = false;
            detector.notifyNextCharacteristic();
        }
    }

    /**
     * Does nothing when there is no server. A SecurityException is swallowed, so the callback does
     * not throw.
     */
    public void respond(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
        try {
            if (detector.gattServer != null) detector.gattServer.sendResponse(device, requestId, status, offset, value);
        } catch (SecurityException ignored) {
        }
    }
}
