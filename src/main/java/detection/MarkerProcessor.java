package detection;

import com.dratazo.sdk.core.ui.manager.RenderManager;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.features2d.ORB;
import org.opencv.imgcodecs.Imgcodecs;

import java.io.File;
import java.util.ArrayList;

import app.crop.MarkerDetectorView;

/**
 * The marker images of a recognizer, each read as grey levels with its ORB keypoints and
 * descriptors, computed once. The frame code matches each frame against them by index.
 */
public final class MarkerProcessor extends FrameProcessor {
    /** Draws the matches of each detection over the overview. */
    public static boolean DEBUG = false;

    public final ArrayList<Mat> images = new ArrayList<>();
    public final ArrayList<MatOfKeyPoint> keyPoints = new ArrayList<>();
    public final ArrayList<Mat> descriptors = new ArrayList<>();
    /** Entries are [marker id, File, sensitivity]. */
    public final ArrayList<ArrayList> resources;
    public final RenderManager manager;
    public final ORB detector;
    public final ORB extractor;
    public MarkerDetectorView.MarkerListener listener = null;

    public MarkerProcessor(ArrayList<ArrayList> resources, RenderManager manager) {
        // OpenCV's Java classes need their native library loaded first.
        Loader.load(opencv_java.class);
        this.resources = resources;
        this.manager = manager;
        detector = ORB.create();
        extractor = detector;
        for (ArrayList resource : resources) {
            Mat image = Imgcodecs.imread(((File) resource.get(1)).getPath(), Imgcodecs.IMREAD_GRAYSCALE);
            MatOfKeyPoint points = new MatOfKeyPoint();
            Mat descriptor = new Mat();
            if (!image.empty()) {
                detector.detect(image, points);
                extractor.compute(image, points, descriptor);
            }
            images.add(image);
            keyPoints.add(points);
            descriptors.add(descriptor);
        }
    }
}
