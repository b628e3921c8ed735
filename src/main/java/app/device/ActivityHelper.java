/*
 * Finds the activity that is currently showing content and changes its window for full-screen
 * display. getCurrentActivity first asks getProjectActivity, which reads the activity from the
 * unit manager of the current publication session. Only when that gives null does it fall back to
 * the activity held by the SDK viewer's loader. applyFullscreen takes such an activity and a mode
 * number, and sets the window flags, bar colors, cutout mode and system UI visibility according to
 * that mode.
 */
package app.device;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.UnitManager;
import com.dratazo.sdk.external.PSCViewer;

import app.publication.PublicationSession;
import app.publication2.PublicationCache;
import app.viewer.SdkViewer;
import app.viewer2.ActivityTracker;

public final class ActivityHelper {
    public static Activity getCurrentActivity() {
        Activity activity = getProjectActivity();
        if(activity != null) {
            return activity;
        }
        PSCViewer viewer = PSCViewer.getInstance();
        Activity viewerActivity = null;
        // The fallback only applies when the global viewer is an SdkViewer. Any other viewer type
        // gives null, and so does a null viewer, because instanceof is false for null.
        if(viewer instanceof SdkViewer) {
            ActivityTracker loader = ((SdkViewer)viewer).sdkLoader;
            if(loader != null) {
                viewerActivity = loader.activity;
            }
        }
        return viewerActivity;
    }

    public static PSCProjectFolderActivity getProjectActivity() {
        // Two different cache classes are used here: the publication2 cache checks for a current
        // publication, while the session comes from the publication package's cache. If either is
        // empty, the result is null.
        if(PublicationCache.getInstance().currentPublication != null) {
            PublicationSession session = app.publication.PublicationCache.getInstance().getCurrentSession();
            if(session != null) {
                UnitManager manager = session.manager;
                return manager != null ? manager.activity : null;
            }
        }
        return null;
    }

    public static void applyFullscreen(Activity p_activity, int mode) {
        // A null activity, such as getCurrentActivity finding none, returns without changing
        // anything.
        if(p_activity == null) {
            return;
        }
        int apiVer = Build.VERSION.SDK_INT;
        Window currentWindow = p_activity.getWindow();
        WindowManager.LayoutParams params = currentWindow.getAttributes();
        View decorView = currentWindow.getDecorView();

        // Mode 2 leaves the bar flags and colors alone, and every other mode sets them. Example:
        // mode 1 gets translucent black bars but keeps them visible, since only mode 0 reaches the
        // visibility call below.
        if(mode != 2) {
            // Translucent status and navigation bars on a black background
            currentWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            currentWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            currentWindow.setNavigationBarColor(0xFF000000);
            currentWindow.setStatusBarColor(0xFF000000);
        }

        // The cutout mode applies to every mode, but only from API 28, because older platforms
        // lack the field.
        if(apiVer >= 28) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        if(mode == 0) {
            // Immersive sticky full screen, system bars hidden
            decorView.setSystemUiVisibility(5894);
        }
    }
}
