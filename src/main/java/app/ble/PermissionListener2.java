/*
 * Acts on the result of the Bluetooth permission request. On a denial or a SecurityException it
 * logs a warning and clears detector.scanning; otherwise start brings up the detector's BLE roles.
 * start opens the GATT server once, builds one primary service per service UUID with its
 * characteristics, and queues them in ConnectionCallback. It then advertises the service UUIDs and
 * scans for peers advertising them. Advertising runs only when the detector has an advertiser, and
 * scanning only when it has a scanner.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.log.Logger;

/**
 * Once the Bluetooth permissions are granted, starts the detector's three roles: the GATT server
 * holding the units' services, the advertising of those services, and the scan for peers.
 */
public final class PermissionListener2 implements MultiplePermissionsListener {
    /**
     * The standard Client Characteristic Configuration descriptor UUID, which clients write to
     * turn notifications on.
     */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BleDetectorView detector;

    public PermissionListener2(BleDetectorView detector) {
        this.detector = detector;
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        if (!report.areAllPermissionsGranted()) {
            Logger.warn("PSCBLEDetectorView", "Bluetooth permissions denied");
            detector.scanning = false;
            return;
        }
        try {
            // Any SecurityException thrown inside start is caught here, and roles started before
            // it stay running.
            start();
        } catch (SecurityException e) {
            Logger.warn("PSCBLEDetectorView", "Bluetooth refused: " + e.getMessage());
            detector.scanning = false;
        }
    }

    public void start() {
        BleDetectorView d = detector;
        // A null list counts as no services: the server gets none, the advertisement carries no
        // service UUIDs, and the scan gets an empty filter list.
        List<ParcelUuid> services = d.serviceUuids == null ? new ArrayList<ParcelUuid>() : d.serviceUuids;

        // The server is opened only when none exists, so a later start keeps the existing server
        // and its services.
        if (d.gattServer == null) {
            if (d.connectionCallback == null) d.connectionCallback = new ConnectionCallback(d);
            d.gattServer = d.bluetoothManager.openGattServer(d.getContext(), d.connectionCallback);
            // Clears services left in the queue from any earlier run before the new ones are
            // queued.
            d.connectionCallback.pendingServices.clear();
            for (ParcelUuid serviceUuid : services) {
                BluetoothGattService service = new BluetoothGattService(serviceUuid.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                // A service UUID with no characteristic list is still added, with no
                // characteristics.
                ArrayList<UUID> characteristics = d.serviceCharacteristics.get(serviceUuid);
                if (characteristics != null) {
                    for (UUID uuid : characteristics) {
                        // Each characteristic can be read, written with or without a response, and
                        // notified.
                        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                        // The config descriptor lets clients subscribe; ConnectionCallback stores
                        // whatever they write to it.
                        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                        service.addCharacteristic(characteristic);
                    }
                }
                d.connectionCallback.pendingServices.add(service);
            }
            // Only the first service is added here; ConnectionCallback adds each next one after
            // the previous add is reported.
            d.connectionCallback.addNextService();
        }

        if (d.leAdvertiser != null) {
            // Callbacks are created once, kept on the detector, and reused by later starts.
            if (d.advertiseCallback == null) d.advertiseCallback = new AdvertiseResultCallback();
            // The device name is left out of the advertisement, which carries only the service
            // UUIDs.
            AdvertiseData.Builder data = new AdvertiseData.Builder().setIncludeDeviceName(false);
            for (ParcelUuid serviceUuid : services) data.addServiceUuid(serviceUuid);
            // The advertisement is connectable, so peers that see it can connect to the GATT
            // server.
            d.leAdvertiser.startAdvertising(new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setConnectable(true).build(),
                    data.build(), d.advertiseCallback);
        }

        if (d.leScanner != null) {
            if (d.scanCallback == null) d.scanCallback = new ScanResultCallback(d);
            ArrayList<ScanFilter> filters = new ArrayList<>();
            // One filter is built per service UUID, so a peer matches when it advertises any one
            // of them.
            for (ParcelUuid serviceUuid : services) filters.add(new ScanFilter.Builder().setServiceUuid(serviceUuid).build());
            d.leScanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), d.scanCallback);
        }
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // Continues the request without showing a rationale first.
        token.continuePermissionRequest();
    }
}
