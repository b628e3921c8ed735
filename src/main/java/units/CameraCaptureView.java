/*
 * The TextureView is created on first show, and its surface callbacks drive the camera: it opens
 * when the surface becomes available and closes when the surface is destroyed or the unit unloads.
 * While the camera runs, each preview frame is wrapped with its size and rotation and handed to
 * the listed units that take frames. A capture writes the JPEG, adds it to the local resources and
 * calls the script, then restarts the preview.
 */
package units;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.dratazo.sdk.core.ui.manager.UnitManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import app.core.EventStringBuilder;
import app.crop.ShadowLayout;
import app.device.FileUtils;
import app.listener.FrameCallbackSetter;
import app.session.ShortIdGenerator;
import detector.CameraDetectorView;
import element.Element;
import frames.Frame;
import geometry.Size;

/**
 * The "camera" unit: shows the front or back camera ("position"), hands its frames to the preview
 * target units, and takes a photo: a JPEG in the files directory, listed in the local resources
 * and passed to the script's 'capturedPhoto' function, as the screenshot unit does.
 */
public final class CameraCaptureView extends ShadowLayout implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    public TextureView preview = null;
    public Camera camera = null;
    public boolean front = false;
    public String preferredType = "photo";
    public ArrayList<String> previewTargets = new ArrayList<>();
    /**
     * The display orientation in degrees, found when the camera opened. It is applied to the
     * preview and stored in each Frame.
     */
    public int rotation = 0;

    public CameraCaptureView(Context context) {
        super(context);
    }

    @Override
    public final void onShow() {
        super.onShow();
        if (preview == null) {
            preview = new TextureView(getContext());
            preview.setSurfaceTextureListener(this);
            addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public final void unload() {
        super.unload();
        closeCamera();
        if (preview != null) {
            removeView(preview);
            preview = null;
        }
    }

    public final void openCamera(SurfaceTexture texture) {
        // Closing first lets this run again on a position change without leaving the old camera
        // open.
        closeCamera();
        camera = CameraDetectorView.open(getContext(), front);
        // When no camera can be opened, the view shows no preview.
        if (camera == null) return;
        rotation = CameraDetectorView.rotation(getContext(), front);
        camera.setDisplayOrientation(rotation);
        Camera.Parameters parameters = camera.getParameters();
        // Only the type "video" sets the recording hint; any other value, including the default
        // "photo", clears it.
        parameters.setRecordingHint("video".equals(preferredType));
        camera.setParameters(parameters);
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException ignored) {
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public final void closeCamera() {
        if (camera != null) {
            // The preview callback is removed before stopping, so no frame reaches onPreviewFrame
            // from a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** "front" or "back". */
    public final void setPosition(String position) {
        boolean wanted = "front".equals(position);
        if (wanted != front) {
            front = wanted;
            // The camera is reopened only if it is already running on a live surface. Otherwise
            // the new side takes effect when the surface next becomes available.
            if (camera != null && preview != null && preview.getSurfaceTexture() != null) openCamera(preview.getSurfaceTexture());
        }
    }

    public final void setPreferredType(String type) {
        preferredType = type;
    }

    public final void setPreviewTargets(ArrayList<String> targets) {
        previewTargets = targets == null ? new ArrayList<String>() : targets;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera source) {
        // No Frame is built when no unit wants frames or the view has no manager.
        if (previewTargets.isEmpty() || manager == null) return;
        Camera.Size size = source.getParameters().getPreviewSize();
        Frame frame = new Frame(data, new Size(size.width, size.height), rotation);
        for (String id : previewTargets) {
            // Ids that name no unit, or a unit that does not take frames, are skipped.
            Element unit = ((UnitManager) manager).getUnit(id);
            if (unit instanceof FrameCallbackSetter) ((FrameCallbackSetter) unit).setFrameCallback(frame);
        }
    }

    public final void capturePhoto() {
        if (camera == null) return;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] jpeg, Camera source) {
                savePhoto(jpeg);
                // takePicture stops the preview, so it is started again once the photo has been
                // handled.
                source.startPreview();
            }
        });
    }

    public final void savePhoto(byte[] jpeg) {
        if (jpeg == null) return;
        String name = ShortIdGenerator.randomId();
        // The url is relative to the files directory and starts with the separator, for example
        // "/abc.jpg" for the name abc. The same string goes into the resources map and to the
        // script.
        String url = File.separator + name + ".jpg";
        File file = new File(FileUtils.getFilesDirPath() + url);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            // A failed write ends here, so nothing is recorded and the script is not called.
            return;
        }
        HashMap<String, HashMap<String, String>> resources = FileUtils.getLocalResources();
        HashMap<String, String> resource = new HashMap<>();
        resource.put("url", url);
        resource.put("type", "image");
        resources.put(name, resource);
        FileUtils.saveLocalResources(resources);
        ((UnitManager) manager).evaluateScript(EventStringBuilder.build(
                new StringBuilder("window.core.triggerFunction('" + proxyId + "', 'capturedPhoto', ['" + url + "', '"), name, "'])"), null);
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        openCamera(texture);
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        closeCamera();
        // Returning true tells the TextureView that it may release the surface texture itself.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
