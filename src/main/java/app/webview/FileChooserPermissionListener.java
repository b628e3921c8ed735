/*
 * Answers a page's file chooser once Dexter reports the result of the camera and storage
 * permission check. When all permissions are granted, it stores the chooser callback on the web
 * view, creates a photo file, records its file: path and starts a capture into it through a
 * FileProvider URI. Each branch that cannot start a capture sends null to the callback instead, so
 * the page's chooser is still answered.
 */
package app.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.core.content.FileProvider;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

import app.device.ActivityHelper;
import app.context.AppContext;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class FileChooserPermissionListener implements MultiplePermissionsListener {
    public final AppWebView.ChromeClient chromeClient;
    public final ValueCallback filePathCallback;

    /**
     * Continues the request without showing a rationale, so the system prompt appears directly.
     */
    public final void onPermissionRationaleShouldBeShown(
            List<PermissionRequest> list, PermissionToken permissionToken) {
        permissionToken.continuePermissionRequest();
    }
    @Override
    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
        if (multiplePermissionsReport.areAllPermissionsGranted()) {
            // Stored before any capture starts so the pending callback can be reached from the web
            // view; each failure branch below clears it again.
            this.chromeClient.getWebView().fileCallback = filePathCallback;
            PSCProjectFolderActivity activity = ActivityHelper.getProjectActivity();
            if (activity != null) {
                File photoFile = null;
                try {
                    photoFile = AppWebView.createImageFile(activity);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (photoFile != null) {
                    // The file: prefix turns the absolute path into a URI string, e.g. /a/b.jpg
                    // becomes file:/a/b.jpg.
                    this.chromeClient.getWebView().cameraImagePath = "file:" + photoFile.getAbsolutePath();
                    // The authority is the app id followed by .fileprovider; getUriForFile throws
                    // when no provider with that authority is configured for the app.
                    Uri photoURI = FileProvider.getUriForFile(activity,
                            AppContext.getAppId() + ".fileprovider", photoFile);
                    // Above API 28 the URI goes to the activity's pickImageLauncher. Up to 28 a
                    // capture intent is started with request code 1, with write access granted on
                    // the URI, but only when some activity can handle it.
                    if(Build.VERSION.SDK_INT > 28) {
                        activity.pickImageLauncher.launch(photoURI);
                    }
                    else {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            activity.startActivityForResult(intent, 1);
                        } else {
                            this.chromeClient.getWebView().fileCallback = null;
                            filePathCallback.onReceiveValue(null);
                        }
                    }
                } else{
                    // No photo file could be created, so the stored path and callback are cleared
                    // and the page receives null.
                    this.chromeClient.getWebView().cameraImagePath = null;
                    this.chromeClient.getWebView().fileCallback = null;
                    filePathCallback.onReceiveValue(null);
                }
            } else {
                this.chromeClient.getWebView().fileCallback = null;
                filePathCallback.onReceiveValue(null);
            }
        } else {
            // The page's chooser must be answered, or the WebView opens no other.
            filePathCallback.onReceiveValue(null);
        }
    }


    public FileChooserPermissionListener(AppWebView.ChromeClient chromeClient, ValueCallback valueCallback) {
        this.chromeClient = chromeClient;
        this.filePathCallback = valueCallback;
    }
}
