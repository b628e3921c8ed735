package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by BleDetectorView while Bluetooth is off: reports the adapter state to the units and
 * starts the detector once the adapter is on.
 */
public final class BluetoothStateReceiver extends BroadcastReceiver {
    public final BleDetectorView detector;

    public BluetoothStateReceiver(BleDetectorView detector) {
        this.detector = detector;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;
        detector.notifyBluetoothState();
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON && detector.active) {
            detector.startScan();
        }
    }
}
