package detector;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.dratazo.sdk.core.ui.manager.UnitManager;

import java.util.HashMap;
import java.util.Map;

import app.listener.BaseSensor;
import app.listener.FrameCallbackSetter;
import element.Element;
import frames.Frame;
import geometry.Size;

/**
 * The camera detector (reserved id cameraDetector): runs the device camera without showing it and
 * hands each preview frame to the active FrameCallbackSetter units on its channels.
 */
public final class CameraDetectorView extends BaseSensor implements Camera.PreviewCallback {
    public Camera camera = null;
    public SurfaceTexture texture = null;
    public int rotation = 0;
    /** The markers last set by the script; the recognizer hands them back when it closes. */
    public Map markers = new HashMap();

    public CameraDetectorView(Context context) {
        super(context);
    }

    @Override
    public final void setMarkers(Map<String, Object> map) {
        markers = map == null ? new HashMap() : map;
    }

    @Override
    public final void start() {
        active = true;
        if (camera != null) return;
        camera = open(getContext(), false);
        if (camera == null) return;
        rotation = rotation(getContext(), false);
        try {
            // A preview needs a target even when nothing shows it.
            texture = new SurfaceTexture(10);
            camera.setPreviewTexture(texture);
        } catch (Exception ignored) {
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public final void stop() {
        active = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (texture != null) {
            texture.release();
            texture = null;
        }
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera source) {
        Camera.Size size = source.getParameters().getPreviewSize();
        Frame frame = new Frame(data, new Size(size.width, size.height), rotation);
        for (String channel : channelFilters.keySet()) {
            Element unit = ((UnitManager) manager).getUnit(channel);
            if (unit instanceof FrameCallbackSetter && unit.isActive()) {
                ((FrameCallbackSetter) unit).setFrameCallback(frame);
            }
        }
    }

    /** The first camera facing the wanted way, or null when there is none or it is busy. */
    public static Camera open(Context context, boolean front) {
        int id = cameraId(front);
        try {
            return id < 0 ? null : Camera.open(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static int cameraId(boolean front) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == front) return i;
        }
        return -1;
    }

    /** Clockwise degrees from the camera's image to the display. */
    public static int rotation(Context context, boolean front) {
        int id = cameraId(front);
        if (id < 0) return 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        int display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = display == Surface.ROTATION_90 ? 90 : display == Surface.ROTATION_180 ? 180 : display == Surface.ROTATION_270 ? 270 : 0;
        return front ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360;
    }
}
