/*
 * Logs whether BLE advertising started or failed. A failure is logged as a warning under the
 * detector's tag, with the platform's error code.
 */
package app.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

import app.log.Logger;

/**
 * The result of advertising the detector's services.
 */
public final class AdvertiseResultCallback extends AdvertiseCallback {
    @Override
    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
        Logger.info("BLE advertising started");
    }

    @Override
    public void onStartFailure(int errorCode) {
        Logger.warn("PSCBLEDetectorView", "BLE advertising failed: " + errorCode);
    }
}
