/*
 * Creates elements from type names for a project activity. obtain first tries a per-type pool of
 * reusable elements. Failing that, it resolves a context and constructs the class matched by the
 * first equal type string. Most detector names map to app.listener classes, while the names ending
 * in Sensor map to the app.sensor triggers, so "BeaconDetector" and "BeaconSensor" yield different
 * objects. obtain calls no Element methods on what it returns.
 */
package element;

import android.content.ContextWrapper;

import app.context.AppContext;

import app.ble.BleDetectorView;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

import app.listener.BeaconScanner;
import detector.CameraDetectorView;
import app.listener.LocationProviderSensor;
import app.listener.NoiseLevelSensor;
import app.listener.OrientationSensor;
import app.listener.OrientationSensor2;
import app.listener.StreamSubscriber;

import app.device.ActivityHelper;

import app.sensor.BeaconSensor;
import app.sensor.BleSensor;
import app.sensor.CompassSensor;
import app.sensor.LocationMarkers;
import app.sensor.MicSensor;
import app.sensor.ShakeTimer;
import app.sensor.TiltMarkers;

import app.crop.AnimationView;
import app.crop.ArSceneViewer;
import app.crop.AudioView;
import app.crop.CameraPermissionGate;
import units.CameraCaptureView;
import app.crop.ChildContainer;
import app.crop.ChildrenView;
import app.crop.DataProviderBinding;
import app.crop.DraggableView;
import app.crop.FrameSequenceView;
import app.crop.ImageCropView;
import widget.InputView;
import app.crop.MapWidget;
import app.crop.MarkerDetectorView;
import app.crop.MeasuredMapView;
import app.crop.MediaContentView;
import app.crop.MediaRegistry;
import app.crop.ModuleDownloadManager;
import app.crop.ModuleLoaderView;
import app.crop.NotificationHelper;
import app.crop.ObjectState;
import app.crop.OverviewView;
import app.crop.PlaceholderObject;
import app.crop.PlainLayout;
import app.crop.ProjectMapView;
import app.crop.PropertyMapView;
import app.crop.PurchaseView;
import app.crop.RecyclerContainer;
import app.crop.RichTextView;
import app.crop.ScreenshotCapture;
import app.crop.SearchResultsWidget;
import app.crop.ShadowLayout;
import app.crop.ShapeView;
import app.crop.SnapScrollLayout;
import app.crop.StackLayerView;
import app.crop.StackPagerView;
import app.crop.TimeBasedView;
import app.crop.TouchConsumingView;
import app.crop.Vibration;
import app.crop.VideoObject;
import app.crop.VideoView;
import app.crop.WebWidget;
import app.crop.ZoomMapView;

import java.util.HashMap;
import java.util.Stack;

public final class ElementFactory {

    public static ElementFactory instance;

    /**
     * Stacks keyed by the same type string that obtain receives. obtain only pops from them, and
     * an absent or empty stack means a new element is built; a popped element keeps whatever state
     * it had when pushed.
     */
    public HashMap<String, Stack<Element>> pools = new HashMap<>();

    public final Element obtain(PSCProjectFolderActivity activity, String str) {
        // Starts as the activity itself and is reassigned only when activity is null.
        ContextWrapper context = activity;
        // Reuse a pooled element of this type when one is available
        Stack<Element> stack = this.pools.get(str);
        // The pool is consulted before the context is resolved, so a pooled element is returned
        // even when activity is null, and it carries the context it was created with.
        if (stack != null && !stack.empty()) {
            return stack.pop();
        }
        // Fallback order is the given activity, then ActivityHelper's current project activity,
        // then the application context, so a missing activity does not stop construction.
        if (activity == null) {
            PSCProjectFolderActivity projectActivity = ActivityHelper.getProjectActivity();
            context = projectActivity;
            if (projectActivity == null) {
                context = AppContext.getInstance();
            }
        }

        Element view;

        // Matching is exact and case-sensitive, and the first equal name wins; for example, "text"
        // matches no branch and falls through to the default.
        if (str.equals("Text")) {
            view = new RichTextView(context);
        }
        else if (str.equals("Audio")) {
            view = new AudioView(context);
        }
        else if (str.equals("FullVideo")) {
            view = new VideoView(context);
        }
        else if (str.equals("Video")) {
            view = new VideoObject(context);
        }
        else if (str.equals("Camera")) {
            view = new CameraCaptureView(context);
        }
        else if (str.equals("Screenshot")) {
            view = new ScreenshotCapture(context);
        }
        else if (str.equals("HGallery")) {
            // Both galleries use StackPagerView and differ only in the integer argument: 0 for
            // HGallery, 1 for VGallery.
            view = new StackPagerView(context, 0);
        }
        else if (str.equals("VGallery")) {
            view = new StackPagerView(context, 1);
        }
        else if (str.equals("SynchroListener")) {
            view = new PropertyMapView(context);
        }
        else if (str.equals("AnalyticsListener")) {
            view = new PlaceholderObject(context);
        }
        else if (str.equals("AccelerometerDetector")) {
            // The detector names here map to app.listener classes, plus BleDetectorView and
            // CameraDetectorView below, and are distinct from the sensor classes created further
            // down.
            view = new OrientationSensor(context);
        }
        else if (str.equals("BlowDetector")) {
            view = new NoiseLevelSensor(context);
        }
        else if (str.equals("LocationDetector")) {
            view = new LocationProviderSensor(context);
        }
        else if (str.equals("MotionDetector")) {
            view = new OrientationSensor2(context);
        }
        else if (str.equals("NetworkDetector")) {
            view = new StreamSubscriber(context);
        }
        else if (str.equals("BeaconDetector")) {
            view = new BeaconScanner(context);
        }
        else if (str.equals("BLEDetector")) {
            view = new BleDetectorView(context);
        }
        else if (str.equals("CameraDetector")) {
            view = new CameraDetectorView(context);
        }
        else if (str.equals("Image")) {
            view = new ImageCropView(context);
        }
        else if (str.equals("HTML")) {
            view = new WebWidget(context);
        }
        else if (str.equals("PepperChat")) {
            view = new PlainLayout(context);
        }
        else if (str.equals("PDF")) {
            view = new MediaContentView(context);
        }
        else if (str.equals("bodymovin")) {
            view = new AnimationView(context);
        }
        else if (str.equals("object3d")) {
            view = new ArSceneViewer(context);
        }
        else if (str.equals("qrReader")) {
            view = new CameraPermissionGate(context);
        }
        else if (str.equals("search")) {
            view = new SearchResultsWidget(context);
        }
        else if (str.equals("input")) {
            view = new InputView(context);
        }
        else if (str.equals("Timer")) {
            view = new TimeBasedView(context);
        }
        else if (str.equals("Sequence")) {
            view = new FrameSequenceView(context);
        }
        else if (str.equals("GraphicWorld")) {
            view = new MeasuredMapView(context);
        }
        else if (str.equals("LayerStack")) {
            view = new StackLayerView(context);
        }
        else if (str.equals("Layout")) {
            view = new RecyclerContainer(context);
        }
        else if (str.equals("Collection")) {
            view = new ChildContainer(context);
        }
        else if (str.equals("Popup")) {
            view = new OverviewView(context);
        }
        else if (str.equals("PopupRootStateStack")) {
            view = new TouchConsumingView(context);
        }
        else if (str.equals("DragNDrop")) {
            view = new DraggableView(context);
        }
        else if (str.equals("Mapbox")) {
            view = new MapWidget(context);
        }
        else if (str.equals("HScroll")) {
            // The scroll variants share SnapScrollLayout, with integer arguments 1 for HScroll, 2
            // for VScroll and 0 for HVScroll; this order differs from the gallery pair above.
            view = new SnapScrollLayout(context, 1);
        }
        else if (str.equals("VScroll")) {
            view = new SnapScrollLayout(context, 2);
        }
        else if (str.equals("HVScroll")) {
            view = new SnapScrollLayout(context, 0);
        }
        else if (str.equals("Zoomable")) {
            view = new ZoomMapView(context);
        }
        else if (str.equals("World")) {
            ChildrenView viewsContainer = new ChildrenView(context);
            // Color 0 is fully transparent in Android's ARGB ints, so the World container draws no
            // background of its own.
            viewsContainer.setBackgroundColor(0);
            view = viewsContainer;
        }
        else if (str.equals("Primitive")) {
            view = new ShapeView(context);
        }
        else if (str.equals("MotionSensor")) {
            // The names ending in Sensor create the app.sensor triggers rather than the detector
            // classes above; "BLESensor" must be spelled with uppercase BLE to match.
            view = new TiltMarkers(context);
        }
        else if (str.equals("CompassSensor")) {
            view = new CompassSensor(context);
        }
        else if (str.equals("LocationSensor")) {
            view = new LocationMarkers(context);
        }
        else if (str.equals("BlowSensor")) {
            view = new MicSensor(context);
        }
        else if (str.equals("ShakeSensor")) {
            view = new ShakeTimer(context);
        }
        else if (str.equals("BeaconSensor")) {
            view = new BeaconSensor(context);
        }
        else if (str.equals("BLESensor")) {
            view = new BleSensor(context);
        }
        else if (str.equals("Module")) {
            view = new ModuleDownloadManager(context);
        }
        else if (str.equals("DataProvider")) {
            view = new DataProviderBinding(context);
        }
        else if (str.equals("RootUnit")) {
            view = new ProjectMapView(context);
        }
        else if (str.equals("InAppPurchase")) {
            view = new PurchaseView(context);
        }
        else if (str.equals("Recognizer")) {
            view = new MarkerDetectorView(context);
        }
        else if (str.equals("ModuleListener")) {
            view = new ModuleLoaderView(context);
        }
        else if (str.equals("ProjectListener")) {
            view = new Vibration(context);
        }
        else if (str.equals("IdleListener")) {
            view = new ObjectState(context);
        }
        else if (str.equals("LocalResourcesListener")) {
            view = new MediaRegistry(context);
        }
        else if (str.equals("LogListener")) {
            view = new NotificationHelper(context);
        }
        else {
            // An unrecognized or misspelled type name yields a ShadowLayout instead of null, so an
            // unknown type is not signalled to the caller.
            view = new ShadowLayout(context);
        }

        // A newly built element is returned without being added to pools.
        return view;
    }

}
