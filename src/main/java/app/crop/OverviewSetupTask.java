/*
 * Opens the marker detector's camera view inside the "overview" unit when the detector is not
 * already running. It records whether the existing camera detector was active and pushes the
 * detector onto the activity back stack. It then creates and registers a camera detector and a
 * capture overlay, and points the overlay's preview at the detector. The overlay fills the
 * overview container and is attached as the camera's child before the camera is shown.
 */
package app.crop;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import app.listener.BaseSensor;
import detector.CameraDetectorView;
import units.CameraCaptureView;

import java.util.ArrayList;
import java.util.HashMap;

public final class OverviewSetupTask implements Runnable {

    public final MarkerDetectorView detectorView;

    public OverviewSetupTask(MarkerDetectorView markerdetectorview) {
        this.detectorView = markerdetectorview;
    }

    @Override
    public final void run() {
        // The whole setup is skipped while running is true, and running is set only at the end, so
        // a second run does nothing.
        if (!this.detectorView.running) {
            BaseSensor cameraDetector = (CameraDetectorView) ((UnitManager) this.detectorView.manager).getUnit("cameraDetector");
            MarkerDetectorView markerdetectorview = this.detectorView;
            // True only when a cameraDetector unit exists and is active; this is read before the
            // new camera is created.
            markerdetectorview.restoreCamera = cameraDetector != null && cameraDetector.active;
            ((UnitManager) markerdetectorview.manager).activity.backStack.add(markerdetectorview);
            ViewGroup viewgroup = (ViewGroup) ((UnitManager) this.detectorView.manager).getUnit("overview");
            // Opaque black fills the container behind the overlay.
            viewgroup.setBackgroundColor(0xff000000);
            this.detectorView.camera = new CameraDetectorView(this.detectorView.getContext());
            this.detectorView.camera.bind(this.detectorView.manager, this.detectorView.detectorName, new HashMap());
            MarkerDetectorView markerdetectorview1 = this.detectorView;
            RenderManager rendermanager = markerdetectorview1.manager;
            BaseSensor cameraUnit = markerdetectorview1.camera;
            String viewId = cameraUnit.proxyId;
            ((UnitManager) rendermanager).registerView(cameraUnit, viewId);
            this.detectorView.overlay = new CameraCaptureView(this.detectorView.getContext());
            // The overlay's id is the detector's proxyId followed by "camera".
            this.detectorView.overlay.bind(this.detectorView.manager, new StringBuilder().append(this.detectorView.proxyId).append("camera").toString(), new HashMap());
            MarkerDetectorView markerdetectorview2 = this.detectorView;
            RenderManager rendermanager1 = markerdetectorview2.manager;
            String viewId1 = markerdetectorview2.overlay.getProxyId();
            CameraCaptureView overlay = this.detectorView.overlay;
            ((UnitManager) rendermanager1).registerView(overlay, viewId1);
            // The overlay is readied and shown before its preview targets are set and before it
            // joins the container.
            this.detectorView.overlay.onReady();
            this.detectorView.overlay.onShow();
            ArrayList<String> arraylist = new ArrayList<>();
            arraylist.add(this.detectorView.proxyId);
            // Only the detector's proxyId is a preview target.
            this.detectorView.overlay.setPreviewTargets(arraylist);
            // The overlay fills the overview container and is centered in it.
            FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutparams.gravity = Gravity.CENTER;
            viewgroup.addView(this.detectorView.overlay, layoutparams);
            HashMap hashmap = new HashMap();
            hashmap.put(this.detectorView.overlay.getProxyId(), 0);
            // The overlay becomes the camera's child, mapped to the value 0.
            this.detectorView.camera.attachFlatChildren(hashmap);
            this.detectorView.camera.onShow();
            this.detectorView.running = true;
        }
    }
}
