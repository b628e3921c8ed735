/*
 * Checks sensor units against the triggerEvent scripts that a recording UnitManager collects. Each
 * unit is linked to a detector unit through the detector's "delegates" map. A startSensor call on
 * the detector begins listening, fed through Robolectric's shadow sensor, location and Bluetooth
 * services, or by calling the detector's callbacks directly. The detectors are reached by fixed
 * ids such as motionDetector or beaconDetector. One Bluetooth test also registers a stopped
 * PSCV8Manager on publication "p" and removes it again in a finally block.
 */
package com.dratazo.sdk.core.ui.manager;

import static com.dratazo.sdk.core.ui.manager.ScriptRecorder.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.os.Vibrator;

import app.ble.BleDetectorView;
import app.ble.PermissionListener2;
import app.listener.BeaconScanner;
import app.listener.NoiseLevelSensor;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The sensor units as the script makes them, fed by their detectors over Robolectric's devices. */
@RunWith(RobolectricTestRunner.class)
public class SensorUnitsTest {
    /**
     * Tests compare exact script strings, and in the Bluetooth tests also their order.
     */
    private final ArrayList<String> scripts = new ArrayList<>();
    private UnitManager manager;
    private SensorManager sensors;
    /** An Eddystone-UID frame: transmit power -20 dBm, namespace 00112233445566778899, instance 010203040506. */
    private static final byte[] EDDYSTONE_UID = {23, 0x16, (byte) 0xAA, (byte) 0xFE, 0, -20, 0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99, 1, 2, 3, 4, 5, 6, 0, 0};

    @Before
    public void setUp() {
        manager = ScriptRecorder.manager(scripts);
        // The activity is created but not taken through its lifecycle.
        manager.activity = Robolectric.buildActivity(PSCProjectFolderActivity.class).get();
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** A shown sensor unit with one marker "m" at data, listed as a delegate of the detector. */
    private void unit(String id, String stype, Object data, String detector) {
        manager.createUnit(id, map("type", "unit", "stype", stype));
        manager.setProperty(id, "hidden", false);
        // The marker id is the unit id plus "m", which is the id fired looks for.
        manager.setProperty(id, "markers", map(id + "m", map("data", data)));
        // The detector is created with an empty stype. Its id picks what it is, as the later casts
        // to NoiseLevelSensor, BeaconScanner and BleDetectorView show.
        manager.createUnit(detector, map("type", "unit", "stype", ""));
        manager.setProperty(detector, "delegates", map(id, true));
    }

    private Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // Registering the sensor with the shadow manager lets the detector find one of this type
        // when it starts.
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    private void feed(Sensor sensor, long time, float... values) {
        // Sends to every registered listener; sensor timestamps are in nanoseconds.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(time).setValues(values).build());
    }

    private boolean fired(String id) {
        return scripts.contains("window.core.triggerEvent('" + id + "', 'MARKER', ['" + id + "m'])");
    }

    @Test
    public void theMotionDetectorTurnsTheCompassAndTiltsPastTheirMarkers() {
        Sensor accel = sensor(Sensor.TYPE_ACCELEROMETER), mag = sensor(Sensor.TYPE_MAGNETIC_FIELD), gyro = sensor(Sensor.TYPE_GYROSCOPE);
        sensor(Sensor.TYPE_GRAVITY);
        unit("c", "compasssensor", 150, "motionDetector");
        // The tilt marker is a two-value list, unlike the single number of the compass marker.
        unit("t", "motionsensor", new ArrayList<Object>(Arrays.asList(-10, 0)), "motionDetector");
        manager.setProperty("t", "sFlags", 2);
        // Each unit call sets the delegates to its own unit only, so after the second call only t
        // would be listed; this line lists both.
        manager.setProperty("motionDetector", "delegates", map("c", true, "t", true));
        manager.invokeMethod("motionDetector", "startSensor", new ArrayList<>());
        feed(mag, 1, 5, 30, -40);
        feed(accel, 1, 0, 0, 9.81f);
        // A gyroscope reading with zero rate at 1 s sets the starting time for integration without
        // turning anything.
        feed(gyro, 1_000_000_000L, 0, 0, 0);
        assertFalse(scripts.toString(), fired("c") || fired("t"));
        // 0.8 s turning at 1 rad/s about x and z: the heading falls past 150° and the pitch past -10°.
        for (int i = 1; i <= 8; i++) feed(gyro, 1_000_000_000L + i * 100_000_000L, 1f, 0, 1f);
        // Eight 0.1 s steps at 1 rad/s add up to 0.8 rad, about 46°.
        assertTrue(scripts.toString(), fired("c"));
        assertTrue(scripts.toString(), fired("t"));
    }

    @Test
    public void shakingRunsTheShakeTimerPastItsMarker() {
        Sensor accel = sensor(Sensor.TYPE_ACCELEROMETER);
        unit("s", "shakesensor", 0.1, "accelerometerDetector");
        manager.invokeMethod("accelerometerDetector", "startSensor", new ArrayList<>());
        feed(accel, 1, 0, 0, 9.81f);
        // Three strong x readings in a row are not enough to pass the 0.1 marker.
        for (int i = 0; i < 3; i++) feed(accel, 2, 20, 0, 9.81f);
        assertFalse(fired("s"));
        feed(accel, 3, 20, 0, 9.81f);
        assertTrue(scripts.toString(), fired("s"));
    }

    @Test
    public void blowingRunsTheBlowTimerPastItsMarker() {
        unit("b", "blowsensor", 0.1, "blowDetector");
        manager.setProperty("b", "duration", 2);
        manager.invokeMethod("blowDetector", "startSensor", new ArrayList<>());
        NoiseLevelSensor mic = (NoiseLevelSensor) manager.getUnit("blowDetector");
        // Sample times are taken relative to the microphone's last sample, so the offsets below
        // fall after it.
        long now = mic.lastSample;
        mic.onAmplitude(30000, now + 60);
        mic.onAmplitude(100, now + 120);
        assertFalse(fired("b"));
        // The second loud sample, after a quiet one, is the one that carries the blow timer past
        // 0.1.
        mic.onAmplitude(30000, now + 170);
        assertTrue(scripts.toString(), fired("b"));
    }

    @Test
    public void aFixInsideAZoneFiresItsEnterMarker() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A 100 m zone around 48.85, 2.35 that fires its marker on entering.
        unit("l", "locationsensor", map("lat", 48.85, "lng", 2.35, "radius", 100, "enter", true), "locationDetector");
        manager.invokeMethod("locationDetector", "startSensor", new ArrayList<>());
        // One degree of latitude is about 111 km. So 48.86 is about 1.1 km north and outside,
        // while 48.8502 (about 22 m) and 48.8501 (about 11 m) are inside. The count stays at 1 on
        // the third fix: staying inside does not fire again.
        for (double lat : new double[] {48.86, 48.8502, 48.8501}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(2.35);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            // Two seconds of looper time deliver each fix to the detector before counting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(lat == 48.86 ? 0 : 1, scripts.stream().filter(s -> s.contains("'MARKER', ['lm']")).count());
        }
    }

    @Test
    public void anEddystoneBeaconMovesBetweenZonesAndIsTheClosest() {
        // Distance bands in metres: near covers 0 to 2 and far covers 2 to 10.
        HashMap<String, Object> near = map("min", 0, "max", 2), far = map("min", 2, "max", 10);
        manager.createUnit("bc", map("type", "unit", "stype", "beaconsensor"));
        manager.setProperty("bc", "hidden", false);
        manager.setProperty("bc", "markers", map("near", map("data", near), "far", map("data", far)));
        manager.setProperty("bc", "id1", "0x00112233-4455-6677-8899");
        manager.createUnit("beaconDetector", map("type", "unit", "stype", ""));
        manager.setProperty("beaconDetector", "delegates", map("bc", true));
        manager.invokeMethod("beaconDetector", "startSensor", new ArrayList<>());
        BeaconScanner scanner = (BeaconScanner) manager.getUnit("beaconDetector");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Transmit power -20 dBm: rssi -71 puts the beacon at 3.2 m, rssi -51 at 0.3 m.
        scanner.callback.onScanResult(1, new ScanResult(device, ScanRecord.parseFromBytes(EDDYSTONE_UID), -71, 0));
        scanner.callback.onScanResult(1, new ScanResult(device, ScanRecord.parseFromBytes(EDDYSTONE_UID), -51, 0));
        // Only the last three scripts are checked. They are the far marker from the first result,
        // the beacon reported as the closest, then the near marker from the second.
        assertEquals(Arrays.asList("window.core.triggerEvent('bc', 'MARKER', ['far'])", "window.core.triggerEvent('bc', 'DEVICE_BEACON_CLOSEST')",
                "window.core.triggerEvent('bc', 'MARKER', ['near'])"), scripts.subList(scripts.size() - 3, scripts.size()));
    }

    @Test
    public void aBeaconNotHeardForTenSecondsHasLeftRange() {
        manager.createUnit("beaconDetector", map("type", "unit", "stype", ""));
        BeaconScanner scanner = (BeaconScanner) manager.getUnit("beaconDetector");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner.callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(EDDYSTONE_UID), -51, 0));
        // The first device was heard at 0 ns and the second at 11 s. The first is therefore more
        // than 10 s stale and dropped, leaving only the second in beacons.
        scanner.callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:66"), ScanRecord.parseFromBytes(EDDYSTONE_UID), -71, 11_000_000_000L));
        assertEquals(java.util.Collections.singleton("00:11:22:33:44:66"), scanner.beacons.keySet());
    }

    @Test
    public void theDetectorAddsItsServicesOneAtATime() {
        BleDetectorView detector = new BleDetectorView(RuntimeEnvironment.getApplication());
        detector.bluetoothManager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        detector.serviceUuids.add(ParcelUuid.fromString("0000fadd-0000-1000-8000-00805f9b34fb"));
        detector.serviceUuids.add(ParcelUuid.fromString("0000fade-0000-1000-8000-00805f9b34fb"));
        new PermissionListener2(detector).start();
        // Only the first service is added until its onServiceAdded callback arrives.
        assertEquals(1, detector.gattServer.getServices().size());
        detector.connectionCallback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, detector.gattServer.getServices().get(0));
        assertEquals(2, detector.gattServer.getServices().size());
    }

    @Test
    public void theBleUnitHearsAPairedDeviceAndWritesBackToIt() {
        // The detector reaches the Bluetooth service and Dexter through the project activity.
        PSCV8Manager host = new PSCV8Manager("p", "[{\"folders\":[]}]", null);
        // The host's engine executor is stopped, so it runs no scripts; it only carries the
        // activity.
        host.executor.shutdownNow();
        host.activity = manager.activity;
        app.publication2.PublicationCache pubs = app.publication2.PublicationCache.getInstance();
        pubs.currentPublication = new app.publication2.DefaultPublication();
        pubs.currentId = "p";
        pubs.timestamp = 1;
        // Makes "p" the current publication and gives its session this host.
        app.publication.PublicationCache.getInstance().getSession("p", 1, true).manager = host;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        // Bluetooth on, multiple advertisement supported, and the LE feature present are all set
        // before the detector starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        String service = "0000fadd-0000-1000-8000-00805f9b34fb", data = "0000beef-0000-1000-8000-00805f9b34fb";
        try {
            manager.createUnit("ble", map("type", "unit", "stype", "blesensor"));
            manager.setProperty("ble", "hidden", false);
            manager.setProperty("ble", "serviceID", service);
            manager.setProperty("ble", "characteristicIds", new ArrayList<Object>(Arrays.asList(data)));
            // The marker fires on a write to the characteristic whose uid is data.
            manager.setProperty("ble", "markers", map("hello", map("data", map("uid", data))));
            manager.createUnit("bleDetector", map("type", "unit", "stype", ""));
            manager.setProperty("bleDetector", "delegates", map("ble", true));
            manager.invokeMethod("bleDetector", "startSensor", new ArrayList<>());
            // Runs the work the detector posted to the main looper while starting.
            shadowOf(Looper.getMainLooper()).idle();
            BleDetectorView detector = (BleDetectorView) manager.getUnit("bleDetector");
            BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
            shadowOf(detector.gattServer).notifyConnection(device);
            BluetoothGattCharacteristic characteristic = detector.gattServer.getService(java.util.UUID.fromString(service)).getCharacteristic(java.util.UUID.fromString(data));
            shadowOf(detector.gattServer).notifyOnCharacteristicWriteRequest(device, 1, characteristic, false, true, 0, "go".getBytes());
            // The whole list is compared: going online, the connection and the write marker, in
            // that order and nothing else.
            assertEquals(Arrays.asList("window.core.triggerEvent('ble', 'OBJECT_ONLINE')", "window.core.triggerEvent('ble', 'OBJECT_PAIR_CONNECTED')",
                    "window.core.triggerEvent('ble', 'MARKER', ['hello'])"), scripts);
            // The id is given in upper case and still reaches the lower-case characteristic; the
            // hex string 0x0aff becomes the bytes 0a and ff.
            manager.invokeMethod("ble", "sendData", new ArrayList<Object>(Arrays.asList(data.toUpperCase(), "0x0aff")));
            assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, characteristic.getValue());
        } finally {
            pubs.currentPublication = null;
            pubs.currentId = null;
            // The session outlives this test: its stopped manager must not be destroyed by another.
            app.publication.PublicationCache.getInstance().getSession("p", 1, true).manager = null;
        }
    }

    @Test
    public void vibrateRunsItsPattern() {
        manager.createUnit("projectListener", map("type", "unit", "stype", ""));
        manager.invokeMethod("projectListener", "vibrate", new ArrayList<Object>(Arrays.asList("200,100,200")));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // An Android vibration pattern starts with the delay before the first pulse, so
        // "200,100,200" is run with a leading 0.
        assertArrayEquals(new long[] {0, 200, 100, 200}, shadowOf(vibrator).getPattern());
    }
}
