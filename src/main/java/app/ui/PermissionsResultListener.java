/*
 * Runs the given image-saving task on the UI thread once all requested permissions are granted;
 * any denial leaves the task unrun.
 */
package app.ui;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import app.device.MainThreadExecutor;

import java.util.List;

public final class PermissionsResultListener implements MultiplePermissionsListener {
    public final Runnable onGranted;

    public PermissionsResultListener(final ImageGallerySaver saver) {
        super();
        this.onGranted = saver;
    }

    @Override
    public final void onPermissionsChecked(final MultiplePermissionsReport report) {
        // Granting only some of the permissions counts as not granted.
        final boolean granted = report.areAllPermissionsGranted();
        if (granted) {
            MainThreadExecutor.runOnUiThread(onGranted);
        }
    }

    @Override
    public final void onPermissionRationaleShouldBeShown(final List<PermissionRequest> permissions, final PermissionToken token) {
        // Continues the request at once, without showing a rationale to the user.
        token.continuePermissionRequest();
    }
}
