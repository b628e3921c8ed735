/*
 * Drives the recognizer unit under Robolectric. setUp draws a synthetic marker with OpenCV, writes
 * it as a PNG asset and creates the unit through a UnitManager whose evaluateScript only records
 * scripts. Frames arrive either through a shadow camera's preview callback or directly through
 * setFrameCallback. Matching runs on the recognizer's executor, so awaitFrames waits for it and
 * then drains the main looper before the recorded scripts are checked. A frame showing the marker
 * must fire MARKER and tear down the overlay, and a flat frame must fire nothing.
 */
package app.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import app.context.AppContext;
import app.device.AssetFiles;
import frames.Frame;
import geometry.Size;
import units.CameraCaptureView;

/** The recognizer: camera frames matched against its marker image with OpenCV fire the marker's MARKER. */
@RunWith(RobolectricTestRunner.class)
public class MarkerDetectorViewTest {
    /**
     * One size for the marker image, the NV21 frames and the camera preview, so the frame bytes
     * line up with the marker's pixels.
     */
    private static final int W = 320, H = 240;
    private final ArrayList<String> scripts = new ArrayList<>();
    private MarkerDetectorView recognizer;
    private UnitManager manager;
    private Mat marker;

    @Before
    public void setUp() throws Exception {
        AppContext.application = RuntimeEnvironment.getApplication();
        AssetFiles.cacheStore = null;
        AssetFiles.initAssetsDir();
        // The native OpenCV library has to be loaded before the first Mat is built.
        Loader.load(opencv_java.class);
        // A marker image with corners to find: grey rectangles on black.
        marker = new Mat(H, W, CvType.CV_8UC1, new Scalar(0));
        // A fixed seed draws the same rectangles on every run, which keeps the match result
        // repeatable.
        Random random = new Random(1);
        for (int i = 0; i < 40; i++) {
            // With W = 320 the left edge x is at most 279, and a far corner at x + 10 + 29 reaches
            // at most 318, so every rectangle stays inside the image.
            int x = random.nextInt(W - 40), y = random.nextInt(H - 40);
            // Thickness -1 fills the rectangle, and grey levels of 60 to 255 on a black ground
            // give strong corners for feature detection.
            Imgproc.rectangle(marker, new Point(x, y), new Point(x + 10 + random.nextInt(30), y + 10 + random.nextInt(30)),
                    new Scalar(60 + random.nextInt(196)), -1);
        }
        // Stored as the download stores assets: under its hash, with no extension.
        MatOfByte png = new MatOfByte();
        Imgcodecs.imencode(".png", marker, png);
        Files.write(AssetFiles.getFile("markers/poster.png").toPath(), png.toArray());

        // An anonymous subclass records each script instead of running it, so the tests can assert
        // on the exact event text.
        manager = new UnitManager("pub-a", "[{\"folders\": []}]", null) {
            @Override
            public void evaluateScript(String script, ScriptCallback callback) {
                scripts.add(script);
            }
        };
        // The activity is built but not taken through its lifecycle; it is used as the manager's
        // activity and its back stack.
        manager.activity = Robolectric.buildActivity(PSCProjectFolderActivity.class).get();
        HashMap<String, Object> data = new HashMap<>();
        data.put("id", "poster");
        HashMap<String, Object> entry = new HashMap<>();
        entry.put("data", data);
        HashMap<String, Object> markers = new HashMap<>();
        markers.put("m0", entry);
        HashMap<String, Object> props = new HashMap<>();
        props.put("type", "unit");
        props.put("stype", "recognizer");
        props.put("markers", markers);
        // The resource pairs "poster" with the asset path written above, and marker m0's data id
        // "poster" is the argument the MARKER event later carries.
        props.put("resources", new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList("poster", "markers/poster.png")))));
        manager.createUnit("rec", props);
        // Lets work posted by createUnit run before the unit is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        recognizer = (MarkerDetectorView) manager.getUnit("rec");
    }

    /** One NV21 preview frame whose grey levels are the image's. */
    private byte[] frame(Mat image) {
        // NV21 takes W*H*3/2 bytes: 320*240 = 76800 luminance bytes and then 38400 chroma bytes,
        // which are filled with 128 as neutral colour.
        byte[] data = new byte[W * H * 3 / 2];
        Arrays.fill(data, (byte) 128);
        // Copies the single-channel image's W*H bytes into the start of the buffer, which is the
        // luminance plane.
        image.get(0, 0, data);
        return data;
    }

    private void awaitFrames() throws Exception {
        // shutdown lets queued frame tasks finish but ends the executor, so each test calls this
        // only once, after its last frame.
        recognizer.executor.shutdown();
        assertTrue(recognizer.executor.awaitTermination(20, TimeUnit.SECONDS));
        // Runs the main-thread posts made from the executor's results, such as script events and
        // view removal.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadedItOpensTheCameraOverTheOverviewAndAFrameShowingTheMarkerFiresItsMarkerEventAndCloses() throws Exception {
        // The project screen's overview, as the activity registers it.
        ViewAddingContainer overview = new ViewAddingContainer(manager.activity);
        // The overview is bound and registered under "overview" so the recognizer can find it and
        // put its camera overlay inside it.
        overview.bind(manager, "overview", null);
        manager.registerView(overview, "overview");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back camera for the overlay to open; the finally block clears it so other
        // tests do not inherit it.
        ShadowCamera.addCameraInfo(0, back);
        try {
            recognizer.load(new HashMap());
            shadowOf(Looper.getMainLooper()).idle();
            CameraCaptureView overlay = recognizer.overlay;
            assertSame(overview, overlay.getParent());
            assertTrue(manager.activity.backStack.contains(recognizer));
            // The preview surface comes up and the back camera streams the marker.
            overlay.onSurfaceTextureAvailable(new SurfaceTexture(0), W, H);
            Camera.Parameters parameters = overlay.camera.getParameters();
            // The preview size is set to W×H so the recognizer reads the injected frame at the
            // marker's dimensions.
            parameters.setPreviewSize(W, H);
            overlay.camera.setParameters(parameters);
            shadowOf(overlay.camera).invokePreviewCallback(frame(marker));
            awaitFrames();
            assertTrue(scripts.contains("window.core.triggerEvent('rec', 'MARKER', ['poster'])"));
            // After a match the overlay leaves the overview, the recognizer stops and it is taken
            // off the back stack.
            assertEquals(0, overview.getChildCount());
            assertFalse(recognizer.running);
            assertFalse(manager.activity.backStack.contains(recognizer));
        } finally {
            ShadowCamera.clearCameraInfo();
        }
    }

    @Test
    public void aFrameWithoutFeaturesFiresNothing() throws Exception {
        // A uniform grey frame has no corners to match; it is handed over directly, bypassing the
        // camera.
        recognizer.setFrameCallback(new Frame(frame(new Mat(H, W, CvType.CV_8UC1, new Scalar(90))), new Size(W, H), 0));
        awaitFrames();
        assertTrue(scripts.isEmpty());
    }
}
