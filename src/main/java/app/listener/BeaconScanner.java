package app.listener;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;

import com.dratazo.sdk.core.ui.manager.UnitManager;

import element.Element;

import beacon.Beacon;
import beacon.BeaconListener;
import beacon.Identifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Scans for Eddystone-UID beacons over Bluetooth LE and tells the listener the beacons in range
 * (namespace and instance as identifiers, distance from the signal strength). As the beaconDetector
 * unit it also tells the BeaconFilter units on its channels their beacon's distance and the closest.
 */
public final class BeaconScanner extends BaseSensor {
    public static final ParcelUuid EDDYSTONE = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
    /** A beacon not heard for this long has left range. */
    public static final long OUT_OF_RANGE_NANOS = 10_000_000_000L;

    public BeaconListener scanListener = null;
    public final HashMap<String, Beacon> beacons = new HashMap<>();
    /** When each beacon was last heard, as the scan results' timestamps. */
    public final HashMap<String, Long> heardAt = new HashMap<>();
    public BluetoothLeScanner scanner = null;
    public BeaconFilter lastClosest = null;

    public final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] data = result.getScanRecord() == null ? null : result.getScanRecord().getServiceData(EDDYSTONE);
            // Frame type 0 (UID): tx power at 0 m, 10-byte namespace, 6-byte instance.
            if (data != null && data.length >= 18 && data[0] == 0) {
                double distance = Math.pow(10, (data[1] - 41 - result.getRssi()) / 20.0);
                beacons.put(result.getDevice().getAddress(), new Beacon(0xFEAA, 0, result.getDevice().getName(),
                        Arrays.asList(new Identifier(hex(data, 2, 12)), new Identifier(hex(data, 12, 18))), distance));
                heardAt.put(result.getDevice().getAddress(), result.getTimestampNanos());
                for (Iterator<Map.Entry<String, Long>> heard = heardAt.entrySet().iterator(); heard.hasNext(); ) {
                    Map.Entry<String, Long> entry = heard.next();
                    if (result.getTimestampNanos() - entry.getValue() > OUT_OF_RANGE_NANOS) {
                        beacons.remove(entry.getKey());
                        heard.remove();
                    }
                }
                if (scanListener != null) {
                    scanListener.onBeaconsRanged(new ArrayList<>(beacons.values()));
                }
                dispatchBeacons();
            }
        }
    };

    public BeaconScanner(Context context) {
        super(context);
    }

    /** Does nothing without Bluetooth LE or its permission. */
    @Override
    public final void start() {
        active = true;
        Context context = contextRef.get();
        BluetoothManager manager = context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        try {
            if (scanner != null) scanner.startScan(callback);
        } catch (SecurityException e) {
            scanner = null;
        }
    }

    @Override
    public final void stop() {
        active = false;
        try {
            if (scanner != null) scanner.stopScan(callback);
        } catch (SecurityException ignored) {
        }
        scanner = null;
        beacons.clear();
        heardAt.clear();
        lastClosest = null;
    }

    /** Each active filter unit gets its beacon's distance; the one whose beacon is closest is told so. */
    public final void dispatchBeacons() {
        if (manager == null) return;
        BeaconFilter closest = null;
        double closestDistance = Double.MAX_VALUE;
        for (String channel : channelFilters.keySet()) {
            Element unit = ((UnitManager) manager).getUnit(channel);
            if (!(unit instanceof BeaconFilter) || !unit.isActive()) continue;
            BeaconFilter filter = (BeaconFilter) unit;
            for (Beacon beacon : beacons.values()) {
                if (sameId(filter.getUuid(), beacon.identifiers.get(0).getValue())
                        && sameId(filter.getIdentifier(), beacon.identifiers.get(1).getValue())) {
                    filter.onDistance(beacon.getDistance());
                    if (beacon.getDistance() < closestDistance) {
                        closestDistance = beacon.getDistance();
                        closest = filter;
                    }
                }
            }
        }
        // Told once each time another unit's beacon becomes the closest.
        if (closest != null && closest != lastClosest && closest.onClosest()) lastClosest = closest;
    }

    /** A null id matches any; ids compare without case, "0x" or dashes. */
    public static boolean sameId(String wanted, String value) {
        return wanted == null || wanted.replace("0x", "").replace("-", "").equalsIgnoreCase(value.replace("0x", ""));
    }

    private static String hex(byte[] data, int from, int to) {
        StringBuilder text = new StringBuilder("0x");
        for (int i = from; i < to; i++) text.append(String.format("%02x", data[i]));
        return text.toString();
    }
}
