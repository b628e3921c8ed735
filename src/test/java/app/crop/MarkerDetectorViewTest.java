package app.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** The recognizer: camera frames matched against its marker image with OpenCV fire the marker's MARKER. */
@RunWith(RobolectricTestRunner.class)
public class MarkerDetectorViewTest {
    private static final int W = 320, H = 240;
    private final ArrayList<String> scripts = new ArrayList<>();
    private MarkerDetectorView recognizer;
    private Mat marker;

    @Before
    public void setUp() throws Exception {
        AppContext.application = RuntimeEnvironment.getApplication();
        AssetFiles.cacheStore = null;
        AssetFiles.initAssetsDir();
        Loader.load(opencv_java.class);
        // A marker image with corners to find: grey rectangles on black.
        marker = new Mat(H, W, CvType.CV_8UC1, new Scalar(0));
        Random random = new Random(1);
        for (int i = 0; i < 40; i++) {
            int x = random.nextInt(W - 40), y = random.nextInt(H - 40);
            Imgproc.rectangle(marker, new Point(x, y), new Point(x + 10 + random.nextInt(30), y + 10 + random.nextInt(30)),
                    new Scalar(60 + random.nextInt(196)), -1);
        }
        // Stored as the download stores assets: under its hash, with no extension.
        MatOfByte png = new MatOfByte();
        Imgcodecs.imencode(".png", marker, png);
        Files.write(AssetFiles.getFile("markers/poster.png").toPath(), png.toArray());

        UnitManager manager = new UnitManager("pub-a", "[{\"folders\": []}]", null) {
            @Override
            public void evaluateScript(String script, ScriptCallback callback) {
                scripts.add(script);
            }
        };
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
        props.put("resources", new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList("poster", "markers/poster.png")))));
        manager.createUnit("rec", props);
        shadowOf(Looper.getMainLooper()).idle();
        recognizer = (MarkerDetectorView) manager.getUnit("rec");
    }

    /** One NV21 preview frame whose grey levels are the image's. */
    private void feed(Mat image) throws Exception {
        byte[] data = new byte[W * H * 3 / 2];
        Arrays.fill(data, (byte) 128);
        image.get(0, 0, data);
        recognizer.setFrameCallback(new Frame(data, new Size(W, H), 0));
        recognizer.executor.shutdown();
        assertTrue(recognizer.executor.awaitTermination(20, TimeUnit.SECONDS));
    }

    @Test
    public void aFrameShowingTheMarkerFiresItsMarkerEvent() throws Exception {
        feed(marker);
        assertEquals(Arrays.asList("window.core.triggerEvent('rec', 'MARKER', ['poster'])"), scripts);
    }

    @Test
    public void aFrameWithoutFeaturesFiresNothing() throws Exception {
        feed(new Mat(H, W, CvType.CV_8UC1, new Scalar(90)));
        assertTrue(scripts.isEmpty());
    }
}
