package app.crop;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import app.listener.BaseSensor;
import sensors.CameraSensor;

import java.util.ArrayList;
import java.util.HashMap;

public final class OverviewSetupTask implements Runnable {

    public final MarkerDetectorView detectorView;

    public OverviewSetupTask(MarkerDetectorView markerdetectorview) {
        this.detectorView = markerdetectorview;
    }

    @Override
    public final void run() {
        // running guards the setup so it happens only once. It is set last, so an earlier throw
        // leaves it false.
        if (!this.detectorView.running) {
            BaseSensor cameraDetector = (CameraSensor) ((UnitManager) this.detectorView.manager).getUnit("cameraDetector");
            MarkerDetectorView markerdetectorview = this.detectorView;
            // Records whether an existing cameraDetector unit was active; this is false when there
            // is none.
            markerdetectorview.restoreCamera = cameraDetector != null && cameraDetector.active;
            ((UnitManager) markerdetectorview.manager).activity.listeners.add(markerdetectorview);
            ViewGroup viewgroup = (ViewGroup) ((UnitManager) this.detectorView.manager).getUnit("overview");
            // Opaque black behind the preview.
            viewgroup.setBackgroundColor(0xff000000);
            // A new camera unit is registered under its own proxy id. The overlay is registered
            // under this view's proxy id plus "camera".
            this.detectorView.camera = new CameraSensor(this.detectorView.getContext());
            this.detectorView.camera.initialize(this.detectorView.manager, this.detectorView.detectorName, new HashMap());
            MarkerDetectorView markerdetectorview1 = this.detectorView;
            RenderManager rendermanager = markerdetectorview1.manager;
            BaseUnit cameraUnit = markerdetectorview1.camera;
            String viewId = cameraUnit.proxyId;
            ((UnitManager) rendermanager).registerView(cameraUnit, viewId);
            this.detectorView.overlay = new CameraView(this.detectorView.getContext(), this.detectorView.detectorName);
            this.detectorView.overlay.initialize(this.detectorView.manager, new StringBuilder().append(this.detectorView.proxyId).append("camera").toString(), new HashMap());
            MarkerDetectorView markerdetectorview2 = this.detectorView;
            RenderManager rendermanager1 = markerdetectorview2.manager;
            String viewId1 = markerdetectorview2.overlay.getProxyId();
            CameraView overlay = this.detectorView.overlay;
            ((UnitManager) rendermanager1).registerView(overlay, viewId1);
            // The overlay is configured and shown before it is added to the view group.
            this.detectorView.overlay.onConfigured(null);
            this.detectorView.overlay.onShown();
            ArrayList<String> arraylist = new ArrayList<>();
            arraylist.add(this.detectorView.proxyId);
            this.detectorView.overlay.setPreviewTargets(arraylist);
            // -1 is MATCH_PARENT and 17 is Gravity.CENTER, so the overlay fills the overview and
            // is centered.
            FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(-1, -1);
            layoutparams.gravity = 17;
            viewgroup.addView(this.detectorView.overlay, layoutparams);
            HashMap hashmap = new HashMap();
            // Places the overlay at child index 0 of the camera.
            hashmap.put(this.detectorView.overlay.getProxyId(), 0);
            this.detectorView.camera.setChildIndexes(hashmap);
            this.detectorView.camera.render();
            this.detectorView.running = true;
        }
    }
}
