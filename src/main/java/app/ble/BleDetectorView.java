/*
 * Bridges Android Bluetooth LE to the app's listener units: it scans and advertises, acts as a
 * GATT client to remote devices and as a GATT server to devices connected to it, and forwards
 * values and state events to every unit named in channelFilters that is a BleListener.
 * setChannelFilters builds the service and characteristic UUID sets from those units, and start or
 * stop drive startScan and stopAll. Outgoing messages go into queues: descriptor and
 * characteristic writes on the client side, notifications on the server side. Each queue sends one
 * operation at a time, tracked by writeBusy or notifyBusy under lock. Every connection and queue
 * is rebuilt empty by stopAll.
 */
package app.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import com.karumi.dexter.Dexter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import app.context.AppContext;
import app.device.ActivityHelper;
import app.listener.BaseSensor;
import app.log.Logger;
import com.dratazo.sdk.core.ui.manager.UnitManager;
import element.Element;

public final class BleDetectorView extends BaseSensor {
    /**
     * Characteristics with this UUID are read as a single unsigned byte, and only when they are
     * not in the data service.
     */
    public static final UUID batteryLevelUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristics in this service carry text: either a number, a chunk of a longer message, or
     * the "EOM" end marker.
     */
    public static final UUID dataServiceUuid = UUID.fromString("0000fadd-0000-1000-8000-00805f9b34fb");
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;
    public BluetoothLeAdvertiser leAdvertiser;
    public BluetoothGattServer gattServer;
    public ScanResultCallback scanCallback;
    public AdvertiseResultCallback advertiseCallback;
    public ConnectionCallback connectionCallback;
    public BluetoothStateReceiver stateReceiver;

    public boolean scanning = false;
    /**
     * Text chunks received so far for each characteristic; they are appended until an "EOM" chunk
     * arrives.
     */
    public HashMap<BluetoothGattCharacteristic,String> partialValues = new HashMap<>();
    /**
     * Characteristics still waiting for their notification-enable descriptor write;
     * writeNextCharacteristic drains this list before writeQueue.
     */
    public ArrayList<BluetoothGattCharacteristic> descriptorQueue = new ArrayList<>();
    public ArrayList<BluetoothGattCharacteristic> writeQueue = new ArrayList<>();
    /**
     * Mirror of writeQueue that stops the same characteristic from being queued twice while a
     * write for it is pending.
     */
    public HashSet<BluetoothGattCharacteristic> queuedWrites = new HashSet<>();
    /**
     * Each entry maps "characteristic" and "device" to objects, plus either "value" holding the
     * message or "EOM" set to true.
     */
    public ArrayList<HashMap> notifyQueue = new ArrayList<>();
    /**
     * True while a client-side descriptor or characteristic write is in flight, so new writes wait
     * in the queue.
     */
    public boolean writeBusy = false;
    public boolean notifyBusy = false;
    /**
     * Guards the queues, the busy flags and the paired-device map; Java monitors are reentrant, so
     * the queue methods can recurse while holding it.
     */
    public final Object lock = new Object();

    public HashMap<BluetoothDevice, BluetoothGatt> connectedGatts = new HashMap<>();
    public HashSet<BluetoothDevice> connectedDevices = new HashSet<>();
    public HashMap<BluetoothDevice, Boolean> pairedDevices = new HashMap<>();

    public ArrayList<ParcelUuid> serviceUuids = new ArrayList<>();
    public HashMap<ParcelUuid, ArrayList<UUID>> serviceCharacteristics = new HashMap<>();

    public BleDetectorView(Context context) {
        super(context);
    }

    // Tato metóda sa zavolá v prípade, že došlo k párovaniu so zariadením
    public static void onDevicePaired(final BleDetectorView detector, final BluetoothDevice device) {
        // The check runs before the lock, so the first pairing of a device sends the event and
        // repeated calls for the same device do nothing.
        if(detector.pairedDevices.get(device) == null) {
            synchronized (detector.lock) {
                Logger.debug("PSCBLEDetectorView", "Paired with device: " + device);
                detector.pairedDevices.put(device, true);

                for (String key : detector.channelFilters.keySet()) {
                    Element view = ((UnitManager) detector.manager).getUnit(key);
                    // Event type 3 with true goes to every BleListener unit, whether active or
                    // not.
                    if (view != null && view instanceof BleListener) {
                        ((BleListener) view).dispatchEvent(3, true, null);
                    }
                }
            }
        }

    }

    // Tato metóda sa zavolá v prípade, že došlo k rozpojeniu
    public static void onDeviceUnpaired(final BleDetectorView detector, final BluetoothDevice device) {
        // Only a device that was recorded as paired triggers the unpaired event.
        if(detector.pairedDevices.get(device) != null) {
            synchronized (detector.lock) {
                Logger.debug("PSCBLEDetectorView", "UnPaired with device: " + device);
                detector.pairedDevices.remove(device);

                for (String key : detector.channelFilters.keySet()) {
                    Element view = ((UnitManager) detector.manager).getUnit(key);
                    // Unlike the paired event, only active units get the false event.
                    if (view != null && view instanceof BleListener && view.isActive()) {
                        ((BleListener) view).dispatchEvent(3, false, null);
                    }
                }
            }
        }
    }

    // Zápis recievnutej hodnoty do jednotlivých kanálov
    public static void handleCharacteristicRead(final BleDetectorView view, BluetoothGattCharacteristic characteristic, boolean localRead) {
        // Data-service characteristics are decoded as text; other characteristics are only handled
        // when they match batteryLevelUuid.
        final boolean isDataService = characteristic.getService().getUuid().equals(dataServiceUuid);

        if(isDataService) {
            String strVal = characteristic.getStringValue(0);
            try {
                // A numeric string such as "23.5" goes straight out as event type 0 with the value
                // 23.5; anything that does not parse falls into the catch below.
                view.dispatchValue(0, characteristic, Float.parseFloat(strVal));
            } catch(Exception ex) {
                // For local reads, non-numeric text is a message chunk: "ab" then "cd" leaves
                // "abcd" in partialValues, and a following "EOM" sends event type 1 and drops the
                // stored chunks.
                if(localRead) {
                    if(strVal.equals("EOM")) {
                        try {
                            view.dispatchValue(1, characteristic, null);
                        } catch (Exception myEx) {
                            myEx.printStackTrace();
                        }
                        view.partialValues.remove(characteristic);
                    } else {
                        String partialValue = view.partialValues.get(characteristic);
                        if(partialValue == null) {
                            view.partialValues.put(characteristic, strVal);
                        } else {
                            view.partialValues.put(characteristic, partialValue+strVal);
                        }
                    }
                } else {
                    // For remote reads, any non-numeric text sends event type 1 at once, with no
                    // buffering.
                    view.dispatchValue(1, characteristic, null);
                }
            }
        } else if(characteristic.getUuid().equals(batteryLevelUuid)) {
            // The first byte is read as unsigned, so a byte of 0xFF yields 255 rather than -1.
            int level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            view.dispatchValue(0, characteristic, level);
        }
    }

    // Medoda pre definovanie jednotlivých service uuid
    // ktore knihovna používa
    @Override
    public final void setChannelFilters(Map value) {
        // The service and characteristic sets are rebuilt from scratch each time, so units that
        // are no longer in the filters stop contributing UUIDs.
        channelFilters = value;

        serviceUuids = new ArrayList<>();
        serviceCharacteristics = new HashMap<>();

        for (String key : channelFilters.keySet()) {
            Element unit = ((UnitManager) manager).getUnit(key);
            if(unit != null && unit instanceof BleListener) {
                String serviceUuid = ((BleListener)unit).getServiceUuid();
                try {
                    // A unit whose service UUID fails to parse throws here and is skipped by the
                    // catch, so it contributes neither a service nor characteristics.
                    ParcelUuid pUuid = ParcelUuid.fromString(serviceUuid);
                    if(!serviceUuids.contains(pUuid)) {
                        serviceUuids.add(pUuid);
                    }

                    // Units sharing one service are merged into one characteristic list: the first
                    // unit's list is stored and later units add only UUIDs not already present.
                    ArrayList characteristicUuids = ((BleListener)unit).getCharacteristicUuids();
                    ArrayList<UUID> prevCharacteristicUuids = serviceCharacteristics.get(pUuid);
                    if(prevCharacteristicUuids==null) {
                        serviceCharacteristics.put(pUuid, characteristicUuids);
                    } else {
                        for(Object uuid : characteristicUuids) {
                            if(!prevCharacteristicUuids.contains(uuid)) {
                                prevCharacteristicUuids.add((UUID) uuid);
                            }
                        }
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // An empty list becomes null; sendBleMessage checks for null before its server-side notify
        // step.
        if(serviceUuids.isEmpty()) {
            serviceUuids = null;
        }

        // A running detector is torn down without unregistering the state receiver and then
        // rescanned, so the new UUID sets take effect.
        if (active) {
            stopAll(false);
            startScan();
        }
    }

    @Override
    public final void start() {
        active = true;
        startScan();
    }

    @Override
    public final void stop() {
        // Marking inactive first means a later setChannelFilters call will not restart scanning.
        active = false;
        stopAll(true);
    }

    // Metóda ktorá zavolá zmenu stavu všetkým widgetom
    // (Zapnutie Bluetooth v telefone)
    public final void notifyBluetoothState() {
        if (bluetoothAdapter != null) {
            int state = bluetoothAdapter.getState();
            // Transitional states such as turning on or off send nothing; only the settled states
            // send event type 2 with true for on and false for off.
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                for (String key : channelFilters.keySet()) {
                    Element view = ((UnitManager) manager).getUnit(key);
                    if (view != null && view instanceof BleListener) {
                        ((BleListener) view).dispatchEvent(2, state == BluetoothAdapter.STATE_ON, null);
                    }
                }
            }
        }
    }

    // Posielanie hodnôt charakteristík do aktívnych widgetov
    @TargetApi(18)
    public final void dispatchValue(int eventType, BluetoothGattCharacteristic characteristic, Number value) {
        UUID uuid = characteristic.getUuid();

        for (String key : channelFilters.keySet()) {
            Element unit = ((UnitManager) manager).getUnit(key);
            // Only active BleListener units receive values.
            if(unit != null && unit instanceof BleListener && unit.isActive()) {
                BleListener view = (BleListener)unit;
                // The unit's service UUID is lowercased before comparing it with UUID.toString(),
                // which is lowercase, so a unit may give its service UUID in either case.
                if (view.getServiceUuid() != null && view.getServiceUuid().toLowerCase().equals(characteristic.getService().getUuid().toString())) {
                    if (view.getCharacteristicUuids().contains(uuid)) {
                        // The same event is sent twice, keyed by the upper- and lower-case UUID
                        // string, so a listener matches whichever case it uses.
                        view.dispatchEvent(eventType, value, uuid.toString().toUpperCase());
                        view.dispatchEvent(eventType, value, uuid.toString().toLowerCase());
                    }
                }
            }
        }
    }

    // Kontrola podpory Bluetooth v zariadení
    @TargetApi(21)
    public final boolean isBleSupported() {
        boolean bleSupported = AppContext.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // When the adapter is null or not on, only the system feature decides; when it is on, the
        // device must also support multiple advertisements.
        if (bleSupported && bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            bleSupported = bluetoothAdapter.isMultipleAdvertisementSupported();
        }
        return bleSupported;
    }

    // Odosielanie notifikácií a handeling
    @TargetApi(21)
    public final void writeNextCharacteristic(BluetoothGatt gatt) {
        synchronized (lock) {
            try {
                // Descriptor writes that enable notifications run before any queued characteristic
                // write, and each call starts only one operation.
                if (!descriptorQueue.isEmpty()) {
                    BluetoothGattCharacteristic characteristic = descriptorQueue.remove(0);
                    gatt.setCharacteristicNotification(characteristic, true);
                    // If the characteristic lacks this descriptor, the null result throws inside
                    // the try and the catch moves on to the next queued item.
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(descriptor)) {
                        throw new Exception("writeDescriptor failed!");
                    }
                    // writeBusy stays true until this method is called again and finds both queues
                    // empty.
                    writeBusy = true;
                } else if (!writeQueue.isEmpty()) {
                    BluetoothGattCharacteristic characteristic = writeQueue.remove(0);
                    // The characteristic leaves queuedWrites as soon as its write starts, so a
                    // later sendBleMessage can queue it again.
                    queuedWrites.remove(characteristic);
                    if (!gatt.writeCharacteristic(characteristic)) {
                        throw new Exception("writeCharacteristic failed!");
                    }
                    writeBusy = true;
                } else {
                    writeBusy = false;
                }
            } catch (Exception ex) {
                // A failed item is dropped and the next one is tried; each call removes one item,
                // so the recursion ends once both queues are empty.
                ex.printStackTrace();
                writeBusy = false;
                writeNextCharacteristic(gatt);
            }
        }
    }

    @TargetApi(21)
    public final void notifyNextCharacteristic() {
        synchronized (lock) {
            if (!notifyQueue.isEmpty()) {
                // Items are sent first in, first out, so an "EOM" item added after a value item is
                // sent after it.
                HashMap item = notifyQueue.remove(0);
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) item.get("characteristic");
                BluetoothDevice device = (BluetoothDevice) item.get("device");
                // An "EOM" item sends the literal text "EOM"; the receiving side treats it as the
                // end of a chunked message.
                if(item.get("EOM") != null && (Boolean)item.get("EOM") == true) {
                    characteristic.setValue("EOM");
                } else if (item.get("value") instanceof String) {
                    // Each item carries its own value: the characteristic object is shared by
                    // every device and may hold another item's value by now.
                    characteristic.setValue((String) item.get("value"));
                } else if (item.get("value") instanceof byte[]) {
                    characteristic.setValue((byte[]) item.get("value"));
                }
                try {
                    // The final false asks for a notification rather than an indication.
                    if (!gattServer.notifyCharacteristicChanged(device, characteristic, false)) {
                        throw new Exception("notifyCharacteristicChanged failed!");
                    }
                    notifyBusy = true;
                } catch (Exception ex) {
                    // As with writes, a failed notification drops its item and goes straight on to
                    // the next one.
                    ex.printStackTrace();
                    notifyBusy = false;
                    notifyNextCharacteristic();
                }
            } else {
                notifyBusy = false;
            }
        }
    }

    // Posielanie notifikácií o zmene stavu
    @TargetApi(18)
    public final void sendBleMessage(Serializable message, String characteristicUuid, boolean EOM) {
        Logger.info("sendBLEMessage " + message);

        // Write to remote device
        synchronized (lock) {
            // Client side: every connected remote GATT is searched for characteristics whose UUID
            // string equals characteristicUuid exactly; UUID.toString() is lowercase, so an
            // upper-case argument finds nothing here.
            for (HashMap.Entry<BluetoothDevice,BluetoothGatt> entry : connectedGatts.entrySet()) {
                BluetoothGatt gatt = entry.getValue();

                for (BluetoothGattService remoteService : gatt.getServices()) {
                    for (BluetoothGattCharacteristic remoteCharacteristic : remoteService.getCharacteristics()) {
                        int charaProp = remoteCharacteristic.getProperties();
                        UUID uuid = remoteCharacteristic.getUuid();
                        String uuidString = uuid.toString();
                        if (uuidString.equals(characteristicUuid)) {
                            // Only characteristics that allow write without response are written;
                            // others are left alone.
                            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                                if (message instanceof String) {
                                    remoteCharacteristic.setValue((String) message);
                                } else if (message instanceof byte[]) {
                                    remoteCharacteristic.setValue((byte[]) message);
                                }
                                remoteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                // If this characteristic is already queued, only its value is
                                // updated, so two messages sent before the queue drains produce
                                // one write carrying the second value.
                                if(!queuedWrites.contains(remoteCharacteristic)) {
                                    // Whether to start draining is decided before adding, so a
                                    // send starts the queue only when nothing is queued or in
                                    // flight.
                                    boolean startNext = descriptorQueue.isEmpty() && writeQueue.isEmpty() && !writeBusy;
                                    writeQueue.add(remoteCharacteristic);
                                    queuedWrites.add(remoteCharacteristic);
                                    if(startNext) {
                                        writeNextCharacteristic(gatt);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Notify
        if (!connectedDevices.isEmpty() && gattServer != null && serviceUuids != null) {
            for(ParcelUuid curServiceUuid : serviceUuids) {
                BluetoothGattService gattService = gattServer.getService(UUID.fromString(curServiceUuid.toString()));
                // The characteristic is looked up in each configured service, and services that
                // lack it are skipped.
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(characteristicUuid));

                if(characteristic != null) {
                    synchronized (lock) {
                        for (BluetoothDevice device : connectedDevices) {
                            if (message instanceof String) {
                                characteristic.setValue((String) message);
                            } else if (message instanceof byte[]) {
                                characteristic.setValue((byte[]) message);
                            }
                            // As with writes, the first item added to an idle notify queue starts
                            // sending; later items wait for the queue to drain.
                            boolean startNext = notifyQueue.isEmpty() && !notifyBusy;
                            HashMap hashMap = new HashMap();
                            hashMap.put("characteristic", characteristic);
                            hashMap.put("device", device);
                            // The message is stored in the item, so a later send cannot change
                            // what this device receives.
                            hashMap.put("value", message);
                            notifyQueue.add(hashMap);
                            // With EOM set, an end marker item follows the value for the same
                            // device, so two devices and EOM add four items.
                            if(EOM) {
                                hashMap = new HashMap();
                                hashMap.put("characteristic", characteristic);
                                hashMap.put("device", device);
                                hashMap.put("EOM", true);
                                notifyQueue.add(hashMap);
                            }
                            if (startNext) {
                                notifyNextCharacteristic();
                            }
                        }
                    }
                }
            }
        }
    }

    // Inicializácia BLE skenera
    @TargetApi(18)
    public final void startScan() {
        // A second call while a scan is set up returns at once; stopAll clears the flag.
        if(scanning) return;

        if (bluetoothManager == null) {
            // The manager and adapter are created lazily and kept, so a failure is retried on the
            // next call.
            bluetoothManager = (BluetoothManager) ActivityHelper.getProjectActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.warn("PSCBLEDetectorView", "Unable to initialize BluetoothManager.");
            }
        }

        if (bluetoothAdapter == null && bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter == null) {
                Logger.warn("PSCBLEDetectorView", "Unable to obtain a BluetoothAdapter.");
            }
        }

        if (bluetoothAdapter != null) {
            if (leScanner == null) {
                try {
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                } catch (NoSuchMethodError ex) {
                    // nothing
                }
                if (leScanner == null) {
                    Logger.warn("PSCBLEDetectorView", "Unable to obtain a BluetoothLeScanner.");
                }
            }
            // The advertiser is only set up once a scanner is available
            if (leScanner != null && leAdvertiser == null) {
                try {
                    leAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
                } catch (NoSuchMethodError ex) {
                    // nothing
                }
                if (leAdvertiser == null) {
                    Logger.warn("PSCBLEDetectorView", "Unable to obtain a BluetoothLeAdvertiser.");
                }
            }
        }

        // Units learn the adapter's current on or off state before the support check can end the
        // call.
        notifyBluetoothState();

        if (!isBleSupported()) {
            Logger.warn("PSCBLEDetectorView", "BLE Not Supported");
            return;
        }

        // When Bluetooth is off, a state receiver is registered once and the method returns with
        // scanning still false, so a later call can go through.
        if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            if (stateReceiver == null) {
                stateReceiver = new BluetoothStateReceiver(this);
                try {
                    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                    Context ctx = getContext();
                    ctx.registerReceiver(stateReceiver, filter);
                } catch (java.lang.Error ignored) {

                }
            }
            return;
        }

        // The flag is set before the permission request, so calls made while permissions are being
        // checked return early.
        scanning = true;

        ArrayList<String>permissionList = new ArrayList<>();

        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
        permissionList.add(Manifest.permission.BLUETOOTH);

        // The Android 12 Bluetooth permissions are given as string literals and added only on API
        // 31 and above.
        if (Build.VERSION.SDK_INT >= 31) {
            permissionList.add("android.permission.BLUETOOTH_SCAN");
            permissionList.add("android.permission.BLUETOOTH_ADVERTISE");
            permissionList.add("android.permission.BLUETOOTH_CONNECT");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        // Permissions are checked on the calling thread, and PermissionListener2 receives the
        // outcome with a reference to this detector.
        Dexter.withActivity(ActivityHelper.getProjectActivity())
                .withPermissions(permissionList)
                .withListener(new PermissionListener2(this))
                .onSameThread()
                .check();
    }

    // Metóda pre vymazanie všetkých konfigurácií
    public final void stopAll(boolean unregister) {
        // Clearing the flag lets the next startScan run again.
        scanning = false;

        if (leScanner != null) {
            if (scanCallback != null) {
                leScanner.stopScan(scanCallback);
            }

            // Client connections are closed only when a scanner exists.
            for(BluetoothGatt gatt : connectedGatts.values()) {
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }
            }
        }

        if (leAdvertiser != null) {
            if (advertiseCallback != null) {
                leAdvertiser.stopAdvertising(advertiseCallback);
            }
        }

        if (gattServer != null) {
            try {
                // Each connection to the local server is cancelled before the server closes;
                // errors are printed and the server reference is cleared anyway.
                for (BluetoothDevice device : connectedDevices) {
                    gattServer.cancelConnection(device);
                }
                gattServer.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            gattServer = null;
        }

        // Restarts from setChannelFilters pass false, so the state receiver stays registered; only
        // stop() removes it.
        if(unregister && stateReceiver != null) {
            try {
                Context ctx = getContext();
                ctx.unregisterReceiver(stateReceiver);
            } catch (java.lang.Error err) {

            }
            stateReceiver = null;
        }

        // Replacing every collection instead of clearing it drops pending chunks, queued writes
        // and notifications, and all device records; the busy flags are reset so the next send
        // starts its queue at once.
        partialValues = new HashMap<>();
        descriptorQueue = new ArrayList<>();
        writeQueue = new ArrayList<>();
        queuedWrites = new HashSet<>();
        notifyQueue = new ArrayList<>();
        writeBusy = false;
        notifyBusy = false;
        connectedGatts = new HashMap<>();
        connectedDevices = new HashSet<>();
        pairedDevices = new HashMap<>();
    }
}
