/*
 * Detects image markers in camera preview frames and reports them to page script. bind reads the
 * marker options and template files, then builds a MarkerProcessor on the main thread and attaches
 * a listener to it. setFrameCallback hands each frame to a one-thread executor, which matches the
 * frame's keypoint descriptors against every template, checks the fitted homography and calls the
 * listener. The listener counts consecutive hits per marker and raises a MARKER event once the
 * required count is reached, then calls close, which tears down the camera and overlay on the main
 * thread. The properties, markerCounts and lastMarker fields are shared by bind, the listener and
 * the frame worker.
 */
package app.crop;

import app.device.ActivityHelper;
import app.device.AssetFiles;
import app.device.MainThreadExecutor;
import detector.CameraDetectorView;
import app.listener.FrameCallbackSetter;
import app.result.ActivityResultListener;
import detection.FrameProcessor;
import detection.MarkerProcessor;
import detection.OverlayUpdater;
import frames.Frame;
import geometry.Size;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.CvType;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.DMatch;
import org.opencv.core.Point;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.KeyPoint;
import org.opencv.core.Scalar;
import org.opencv.core.MatOfByte;
import action.ActionResult;
import task.AsyncResult;
import units.CameraCaptureView;
import androidx.core.content.PermissionChecker;
import androidx.core.app.ActivityCompat;
import reporting.ErrorReporter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.Features2d;

public final class MarkerDetectorView extends BaseWidget
        implements FrameCallbackSetter, ActivityResultListener {

    /**
     * Callback for a template match that passed every check; the base method does nothing, and
     * bind installs an override that applies the per-marker nMatches rule.
     */
    public static class MarkerListener {

        public void onMarkerDetected(String marker) {
        }
    }

    /**
     * Lets close hand a StopDetectionTask to a main-looper Handler; run only delegates to the
     * wrapped task.
     */
    private final class MainThreadRunnable implements Runnable {

        private final Runnable task;

        public MainThreadRunnable(Runnable task) {
            this.task = task;
        }

        @Override public final void run() {
            this.task.run();
        }
    }

    /**
     * Tears detection down at most once per run: it acts only while running is true and clears
     * that flag at the end, so a second close does nothing. It touches views, so close makes sure
     * it runs on the main thread.
     */
    private final class StopDetectionTask implements Runnable { @Override public final void run() {
        if (MarkerDetectorView.this.running) {
            ((UnitManager) MarkerDetectorView.this.manager).activity.backStack.remove(MarkerDetectorView.this);

            ViewGroup overviewLayout = (ViewGroup) ((UnitManager) MarkerDetectorView.this.manager).getUnit("overview");
            // The background is reset here because the debug drawing in setFrameCallback paints
            // the overview black.
            overviewLayout.removeView(MarkerDetectorView.this.overlay);
            overviewLayout.setBackgroundColor(Color.TRANSPARENT);

            // The camera is stopped before it is unregistered and unloaded, and the field is
            // nulled after unload.
            MarkerDetectorView.this.camera.stop();

            ((UnitManager) MarkerDetectorView.this.manager).unregisterView(MarkerDetectorView.this.camera.proxyId);

            MarkerDetectorView.this.camera.unload();
            MarkerDetectorView.this.camera = null;

            ((UnitManager) MarkerDetectorView.this.manager).unregisterView(MarkerDetectorView.this.overlay.getProxyId());

            MarkerDetectorView.this.overlay.unload();
            MarkerDetectorView.this.overlay = null;

            // With restoreCamera set, the page's cameraDetector unit is restarted with the markers
            // it held before.
            if (MarkerDetectorView.this.restoreCamera) {
                CameraDetectorView widget = ((CameraDetectorView) ((UnitManager) MarkerDetectorView.this.manager).getUnit("cameraDetector"));

                // The current marker map is held aside so it can be handed back after the reset.
                Map markers = widget.markers;

                // restarting with an empty marker set resets the detector before the saved markers come back
                widget.setMarkers(new HashMap());
                widget.stop();
                widget.setMarkers(markers);
                widget.start();
            }

            // Cleared only after teardown, so later close calls skip every step above.
            MarkerDetectorView.this.running = false;
        }
    }};

    public               String                     detectorName        = "cameraDetector";
    /**
     * Gates teardown: StopDetectionTask and the listener's call to close act only while this is
     * true.
     */
    public               boolean                    running             = false;
    public               boolean                    restoreCamera       = false;
    /**
     * Built on the main thread in bind and read by frame workers; frames are ignored while it is
     * null.
     */
    public               FrameProcessor             processor           = null;
    /**
     * The last marker the listener handled; a different marker arriving next clears markerCounts,
     * so counts cover only consecutive hits.
     */
    public               String                     lastMarker          = null;
    /**
     * Consecutive-hit count per marker; it holds at most one key, because any switch to another
     * marker clears the map before the new key is added.
     */
    public               HashMap<String, Number>    markerCounts        = new HashMap<String, Number>();
    public               CameraCaptureView          overlay             = null;
    public               CameraDetectorView         camera              = null;
    /**
     * Used as both the core and the maximum thread count, and as the queue-length limit checked in
     * setFrameCallback.
     */
    public               int                        poolSize            = 1;
    public               ThreadPoolExecutor         executor;

    @Override
    public final ActionResult bind(RenderManager manager, String proxyId, Map params) {
        // Resolved once the processor is in place or once no template file is found; when
        // resources is absent or not an ArrayList, nothing here resolves it.
        AsyncResult result = new AsyncResult();

        super.bind(manager, proxyId, params);

        // Appends the proxy id on every call, so repeated binds keep lengthening the name.
        this.detectorName = this.detectorName + proxyId;

        // Markers are stored before the resources are read so that the sensitivity lookup below
        // can find each marker's options.
        Map  markers   = (Map) params.get("markers");
        Object mapLocations = markers;

        // Fills properties keyed by marker id; see setMarkers.
        this.setMarkers((Map<String, Object>) mapLocations);

        final ArrayList<ArrayList> resources = new ArrayList<ArrayList>();
        Object markerList = params.get("resources");

        if (markerList != null) {
            if (markerList instanceof ArrayList) {
                // Each resource entry is [markerId, assetPath] and becomes [markerId, File,
                // sensitivity]; entries whose file does not exist are dropped.
                for (ArrayList marker : (ArrayList<ArrayList>) markerList) {
                    File file = AssetFiles.getFile((String) marker.get(1));

                    if (file.exists()) {
                        ArrayList markerTemplate = new ArrayList();
                        markerTemplate.add(marker.get(0));
                        markerTemplate.add(file);

                        // Sensitivity defaults to 1, but an options map without a sensitivity key
                        // yields null, which the frame worker treats as 8 required matches with
                        // full shape checks.
                        Number sensibility = 1;
                        Object markerOption = this.properties.get(marker.get(0));

                        if (markerOption instanceof Map) {
                            sensibility = (Number) ((Map) markerOption).get("sensitivity");
                        }

                        markerTemplate.add(sensibility);
                        resources.add(markerTemplate);
                    }
                }

                if (!resources.isEmpty()) {
                    // The processor and its listener are created on the main thread, and result
                    // resolves only after both are set; frames arriving earlier find processor
                    // null and are skipped.
                    Runnable r = new Runnable() { @Override public final void run() {
                        // The frame worker reads the processor's images, keyPoints and descriptors
                        // lists at the same index as these resources.
                        processor = new MarkerProcessor(resources, manager);

                        ((MarkerProcessor) processor).listener = new MarkerListener() {

                            @Override
                            public void onMarkerDetected(String marker) {
                                // Only markers with an options map in properties count; any other
                                // marker neither raises an event nor updates lastMarker.
                                Object markerOption = properties.get(marker);

                                if (markerOption instanceof Map) {
                                    // nMatches is the number of consecutive hits needed before the
                                    // event fires, default 1.
                                    Number requiredMatches = 1;
                                    Map option = (Map) markerOption;

                                    if (option.get("nMatches") instanceof Number) {
                                        requiredMatches = (Number) option.get("nMatches");
                                    }

                                    // a different marker restarts the consecutive detection count
                                    if (lastMarker != null && !lastMarker.equals(marker)) {
                                        markerCounts.clear();
                                    }

                                    if (!markerCounts.containsKey(marker)) {
                                        markerCounts.put(marker, 0);
                                    }

                                    // With nMatches 3, hits A, A, B, A, A, A give A counts 1 and
                                    // 2, then B resets to 1, then A resets and counts 1, 2, 3, and
                                    // only that last hit fires.
                                    markerCounts.put(marker, markerCounts.get(marker).intValue() + 1);

                                    ErrorReporter.getLogger();
                                    markerCounts.get(marker).intValue();

                                    if (requiredMatches.intValue() == 1
                                            || markerCounts.get(marker).intValue() >= requiredMatches.intValue()) {
                                        // Backslashes are doubled before quotes are escaped, so
                                        // the backslash added for a quote is not doubled again;
                                        // a'b becomes a\'b inside the single-quoted script
                                        // argument.
                                        String script = "window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + marker.replace("\\", "\\\\").replace("'", "\\'") + "'])";

                                        ((UnitManager) manager).evaluateScript(script, null);

                                        // The count restarts after each event, so a marker held in
                                        // view needs another full run of hits before it fires
                                        // again.
                                        markerCounts.clear();

                                        if (running) {
                                            // Called here from the frame worker thread, so close
                                            // posts the teardown to the main looper.
                                            close();
                                        }
                                    }

                                    lastMarker = marker;
                                }
                            }
                        };

                        result.resolve(null);
                    }};

                    MainThreadExecutor.execute(r);
                }
                else {
                    // No template file exists, so nothing can be detected, but the bind still
                    // completes.
                    result.resolve(null);
                }
            }
        }

        return result;
    }

    @Override
    public final void setMarkers(Map<String, Object> properties) {
        // Replaces rather than merges: each entry's data map is stored under that map's own id
        // field, and the outer key is ignored. For {k: {data: {id: m1, nMatches: 2}}}, properties
        // becomes {m1: that data map}; entries without a data map are skipped, and null or empty
        // input leaves properties empty.
        this.properties = new HashMap<>();

        if (properties != null && properties.size() > 0) {
            for (String id : properties.keySet()) {
                Object property = properties.get(id);

                if (property instanceof Map) {
                    property = ((Map) property).get("data");

                    if (property instanceof Map) {
                        this.properties.put(((Map) property).get("id"), property);
                    }
                }
            }
        }
    }

    public MarkerDetectorView(Context context) {
        super(context);

        // One worker thread with a one-slot fair queue; keep-alive applies only to threads above
        // the core size, and there are none while both sizes equal poolSize.
        this.executor = new ThreadPoolExecutor(

            this.poolSize,
            this.poolSize,
            5000L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue(1, true)
        );
    }

    /** Shown by the script's load (or unhidden), it opens the camera and its overlay over the overview. */
    @Override
    public final void onShow() {
        super.onShow();
        MainThreadExecutor.execute(new DeferredRunnable(new OverviewSetupTask(this)));
    }

    @Override
    public final void close() {
        // Views may only be touched on the main thread, so teardown runs inline there and is
        // posted to the main looper from any other thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            StopDetectionTask task = new StopDetectionTask();
            task.run();
        }
        else {
            StopDetectionTask task = new StopDetectionTask();
            new Handler(Looper.getMainLooper()).post(new MainThreadRunnable(task));
        }
    }

    @Override
    public final void setFrameCallback(final Frame frame) {
        if (this.processor != null) {
            // A frame is admitted only while fewer than poolSize tasks are queued, so at most one
            // frame runs and one waits; frames beyond that, or rejected by the executor, are
            // dropped without notice.
            if (this.executor.getQueue().size() < this.poolSize) {
                try {
                    this.executor.execute(new Runnable() { @Override public final void run() {
                        MarkerProcessor markerProcessor = (MarkerProcessor) processor;
                        byte[] data = frame.data;
                        Size size = frame.size;
                        int width = size.width;
                        int height = size.height;
                        int rotation = frame.rotation;

                        // In debug mode each frame checks the write permission (0 means granted)
                        // and requests both storage permissions when it is missing.
                        if (MarkerProcessor.DEBUG) {
                            PSCProjectFolderActivity activity = ActivityHelper.getProjectActivity();
                            String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE",
                                    "android.permission.WRITE_EXTERNAL_STORAGE"};

                            if (PermissionChecker.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                                ActivityCompat.requestPermissions(activity, permissions, 1);
                            }
                        }

                        // With no templates loaded there is nothing to match, so the frame is
                        // skipped.
                        if (!markerProcessor.images.isEmpty()) {
                            Mat descriptors = new Mat();
                            MatOfKeyPoint keyPoints = new MatOfKeyPoint();

                            // The frame bytes are wrapped as a height by width single-channel
                            // 8-bit gray image.
                            Mat frameData = new Mat(height, width, CvType.CV_8UC1);
                            frameData.put(0, 0, data);

                            Mat gray = frameData.submat(0, frameData.rows(), 0, frameData.cols());
                            // image is a transposed copy, and each case below starts from it: 0
                            // undoes the transpose, 180 undoes it and flips both axes, while 90
                            // and 270 keep it with a vertical or a horizontal flip, giving quarter
                            // turns in opposite directions. Any other value leaves the transpose
                            // as is.
                            Mat image = gray.t();

                            // bring the camera image back to the display orientation
                            if (rotation == 0) {
                                Core.transpose(image, image);
                            }
                            else if (rotation == 90) {
                                Core.flip(image, image, 0);
                            }
                            else if (rotation == 180) {
                                Core.transpose(image, image);
                                Core.flip(image, image, -1);
                            }
                            else if (rotation == 270) {
                                Core.flip(image, image, 1);
                            }

                            // Frame keypoints and descriptors are computed once and then matched
                            // against every template.
                            markerProcessor.detector.detect(image, keyPoints);
                            markerProcessor.extractor.compute(image, keyPoints, descriptors);

                            // Entry i of images, keyPoints, descriptors and resources all belong
                            // to the same template.
                            for (int index = 0; index < markerProcessor.images.size(); index++) {
                                Mat markerImage = markerProcessor.images.get(index);
                                MatOfKeyPoint markerKeyPoints = markerProcessor.keyPoints.get(index);
                                Mat markerDescriptors = markerProcessor.descriptors.get(index);
                                String marker = (String) markerProcessor.resources.get(index).get(0);
                                Number sensitivity = (Number) markerProcessor.resources.get(index).get(2);

                                DescriptorMatcher matcher = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING);

                                // Skipped when either side produced no descriptors, as for a
                                // featureless frame.
                                if (!markerDescriptors.empty() && !descriptors.empty()) {
                                    ArrayList<MatOfDMatch> matches = new ArrayList<>();
                                    // Template descriptors are the query and frame descriptors the
                                    // train set, so queryIdx indexes template keypoints and
                                    // trainIdx indexes frame keypoints.
                                    matcher.knnMatch(markerDescriptors, descriptors, matches, 2);

                                    // ratio test on the two nearest neighbours
                                    LinkedList<DMatch> goodMatches = new LinkedList<>();

                                    for (MatOfDMatch match : matches) {
                                        DMatch[] pair = match.toArray();

                                        if (pair.length == 2) {
                                            double first = pair[0].distance;
                                            double second = pair[1].distance;

                                            // A match is kept when the best distance is at most
                                            // about 0.7 of the second best and both are below 64,
                                            // which rejects ambiguous or distant descriptors.
                                            if (first <= second * 0.699999988079071 && first < 64.0 && second < 64.0) {
                                                goodMatches.add(match.toArray()[0]);
                                            }
                                        }
                                        // Each pair matrix is released as soon as it has been
                                        // read.
                                        match.release();
                                    }

                                    // The required number of good matches scales inversely with
                                    // sensitivity: 1 gives 8, 2 gives 4, 0.5 gives 16, anything
                                    // from 8 up gives the floor of 1, and null gives 8. A
                                    // sensitivity of 0 makes the quotient infinite, which casts to
                                    // Integer.MAX_VALUE, so that marker never matches.
                                    int minMatches = sensitivity != null ? Math.max(1, (int) (1.0 / sensitivity.doubleValue() * 8.0)) : 8;

                                    if (goodMatches.size() >= minMatches) {
                                        LinkedList<Point> markerPoints = new LinkedList<>();
                                        LinkedList<Point> imagePoints = new LinkedList<>();

                                        List<KeyPoint> markerKeyPointList = markerKeyPoints.toList();
                                        List<KeyPoint> imageKeyPointList = keyPoints.toList();

                                        for (int i = 0; i < goodMatches.size(); i++) {
                                            markerPoints.addLast(markerKeyPointList.get(goodMatches.get(i).queryIdx).pt);
                                            imagePoints.addLast(imageKeyPointList.get(goodMatches.get(i).trainIdx).pt);
                                        }

                                        MatOfPoint2f markerPointList = new MatOfPoint2f();
                                        markerPointList.fromList(markerPoints);

                                        MatOfPoint2f imagePointList = new MatOfPoint2f();
                                        imagePointList.fromList(imagePoints);

                                        // The homography maps template points to frame points and
                                        // is fitted from the matched pairs.
                                        Mat homography = Calib3d.findHomography(markerPointList, imagePointList);

                                        markerPointList.release();
                                        imagePointList.release();

                                        // reject homographies that flip, over-scale or strongly distort the marker
                                        boolean valid;

                                        if (!homography.empty()) {
                                            // A sensitivity of 8 or more accepts any non-empty
                                            // homography; otherwise, including null, the shape
                                            // checks below apply.
                                            if (sensitivity != null && !(sensitivity.doubleValue() < 8.0)) {
                                                valid = true;
                                            }
                                            else {
                                                double[] h00 = homography.get(0, 0);
                                                double[] h11 = homography.get(1, 1);
                                                double[] h10 = homography.get(1, 0);
                                                double[] h01 = homography.get(0, 1);
                                                double[] h20 = homography.get(2, 0);
                                                double[] h21 = homography.get(2, 1);

                                                // A negative determinant of the upper-left 2 by 2
                                                // block means the template appears mirrored.
                                                valid = h00 != null && h11 != null && h10 != null && h01 != null
                                                        && !(h00[0] * h11[0] - h10[0] * h01[0] < 0.0);

                                                if (h00 != null && h10 != null) {
                                                    // The length of the first column is the horizontal
                                                    // scale: for h00 = 1.2 and h10 = 0.5 it is 1.3,
                                                    // inside the allowed range of 0.1 to 4.
                                                    double scaleX = Math.sqrt(h10[0] * h10[0] + h00[0] * h00[0]);

                                                    if (scaleX > 4.0 || scaleX < 0.1) {
                                                        valid = false;
                                                    }
                                                }
                                                else {
                                                    valid = false;
                                                }

                                                if (h11 != null && h01 != null) {
                                                    double scaleY = Math.sqrt(h11[0] * h11[0] + h01[0] * h01[0]);

                                                    if (scaleY > 4.0 || scaleY < 0.1) {
                                                        valid = false;
                                                    }
                                                }
                                                else {
                                                    valid = false;
                                                }

                                                if (h20 != null && h21 != null) {
                                                    // The perspective terms must stay near zero, which
                                                    // limits how steeply the template may be tilted away
                                                    // from the camera.
                                                    if (Math.sqrt(h21[0] * h21[0] + h20[0] * h20[0]) > 0.002) {
                                                        valid = false;
                                                    }
                                                }
                                                else {
                                                    valid = false;
                                                }
                                            }
                                        }
                                        else {
                                            valid = false;
                                        }

                                        if (valid) {
                                            // Debug mode draws the kept matches beside the
                                            // template and shows the picture on the overview.
                                            if (MarkerProcessor.DEBUG) {
                                                MatOfDMatch matchList = new MatOfDMatch();
                                                DMatch[] matchArray = goodMatches.toArray(new DMatch[0]);

                                                if (matchArray != null && matchArray.length != 0) {
                                                    int length = matchArray.length;

                                                    if (length > 0) {
                                                        // Each row packs one DMatch as four floats:
                                                        // queryIdx, trainIdx, imgIdx and distance.
                                                        matchList.create(length, 1, CvType.makeType(5, 4));
                                                    }

                                                    float[] values = new float[length * 4];

                                                    for (int i = 0; i < length; i++) {
                                                        DMatch match = matchArray[i];
                                                        int offset = i * 4;
                                                        values[offset + 0] = match.queryIdx;
                                                        values[offset + 1] = match.trainIdx;
                                                        values[offset + 2] = match.imgIdx;
                                                        values[offset + 3] = match.distance;
                                                    }

                                                    matchList.put(0, 0, values);
                                                }

                                                Mat output = image.clone();

                                                Features2d.drawMatches(markerImage, markerKeyPoints, image, keyPoints, matchList, output,
                                                        new Scalar(255.0, 0.0), new Scalar(0.0, 255.0), new MatOfByte());

                                                Bitmap bitmap = Bitmap.createBitmap(output.cols(), output.rows(), Bitmap.Config.ARGB_8888);
                                                Utils.matToBitmap(output, bitmap);

                                                PSCProjectFolderActivity activity = ActivityHelper.getProjectActivity();
                                                ImageView imageView = new ImageView(activity);
                                                imageView.setImageBitmap(bitmap);

                                                ViewGroup overviewLayout = (ViewGroup) ((UnitManager) markerProcessor.manager).getUnit("overview");
                                                // StopDetectionTask resets this black background to
                                                // transparent.
                                                overviewLayout.setBackgroundColor(Color.BLACK);

                                                OverlayUpdater updater = new OverlayUpdater(overviewLayout, imageView);

                                                // The overlay update runs inline when already on the
                                                // main thread and is posted there otherwise.
                                                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                                                    updater.run();
                                                }
                                                else {
                                                    new Handler(Looper.getMainLooper()).post(updater);
                                                }

                                                output.release();
                                            }

                                            // Called on the executor thread for every valid match;
                                            // the override installed in bind decides whether
                                            // enough consecutive hits have been seen.
                                            MarkerListener listener = markerProcessor.listener;

                                            if (listener != null) {
                                                listener.onMarkerDetected(marker);
                                            }
                                        }

                                        homography.release();
                                    }
                                }
                            }

                            // Native matrix memory is freed explicitly at the end of each frame
                            // rather than left to Java garbage collection.
                            image.release();
                            gray.release();
                            frameData.release();
                            descriptors.release();
                            keyPoints.release();
                        }
                    }});
                }
                catch (RejectedExecutionException e) {

                }
            }
        }
    }
}
