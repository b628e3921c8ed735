/*
 * Loads the web view only when the app holds the camera permission. If the permission is already
 * granted, the base load runs at once. Otherwise Dexter asks for it on the current project
 * activity, and the base load runs from the grant callback. A denial leaves the view unloaded.
 * When a rationale would be shown, the request simply goes on.
 */
package app.crop;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import app.device.ActivityHelper;
import app.context.AppContext;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

public final class CameraPermissionGate extends WebWidget {

    public CameraPermissionGate(Context context) {
        super(context);
    }

    @Override
    public final void loadWebView() {
        // The permission is checked against the application-wide context, not the widget's own
        // context.
        if (androidx.core.content.ContextCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            super.loadWebView();
        } else {
            // With onSameThread, Dexter delivers the listener callbacks on the thread that started
            // the check, so the load in the grant callback runs there too.
            Dexter.withActivity(ActivityHelper.getProjectActivity())
                    .withPermission(Manifest.permission.CAMERA)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            // The qualified CameraPermissionGate.super is needed inside the
                            // anonymous listener, since a plain super there would name the
                            // listener's own supertype.
                            CameraPermissionGate.super.loadWebView();
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {

                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // No rationale UI is shown. Continuing the token lets the system
                            // permission dialog appear again.
                            token.continuePermissionRequest();
                        }
                    }).onSameThread().check();
        }
    }
}
