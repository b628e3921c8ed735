/*
 * Drives the visual units the way a script would, by creating them through UnitManager, setting
 * properties, invoking methods and dispatching real touch events, and then checks the view state
 * and the recorded scripts. The make helper creates a unit, adds it to a 400 by 400 FrameLayout
 * and lays it out, so every view has a real size before it is touched. Results show up in two
 * places: as fields of the view, and as script strings that ScriptRecorder collects in the scripts
 * list, which the sent helper searches by substring. Asynchronous work is flushed by idling the
 * main looper, and some tests also reroute the AsyncTask executor or attach the root to an
 * activity.
 */
package com.dratazo.sdk.core.ui.manager;

import static com.dratazo.sdk.core.ui.manager.ScriptRecorder.list;
import static com.dratazo.sdk.core.ui.manager.ScriptRecorder.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.crop.DraggableView;
import app.crop.ImageCropView;
import app.crop.ObjectState;
import app.crop.TimelineAnimationView;
import app.ui.IdleAnimationActivity;
import app.crop.RecyclerContainer;
import app.crop.RichTextView;
import app.crop.ShadowLayout;
import app.crop.ShapeView;
import app.crop.SnapScrollLayout;
import app.crop.StackPagerView;
import app.crop.ZoomMapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The visual units as the script makes and drives them through UnitManager. */
@RunWith(RobolectricTestRunner.class)
public class VisualUnitsTest {
    /**
     * Every script string the manager sends during a test, in order; the sent helper searches it
     * and assertion messages print it.
     */
    private final ArrayList<String> scripts = new ArrayList<>();
    private UnitManager manager;
    private FrameLayout root;

    @Before
    public void setUp() {
        manager = ScriptRecorder.manager(scripts);
        // Paired with closePublication in tearDown, so each test starts and ends with its own
        // publication.
        ScriptRecorder.openPublication();
        root = new FrameLayout(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ScriptRecorder.closePublication();
    }

    /**
     * The unchecked cast lets callers assign to the expected view class; a wrong class fails at
     * the caller's assignment with a ClassCastException.
     */
    private <T> T make(String id, HashMap<String, Object> props, int width, int height) {
        manager.createUnit(id, props);
        View view = (View) manager.getUnit(id);
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        // The root is re-laid out after every add, so views added earlier keep a valid layout as
        // well.
        layout();
        return (T) view;
    }

    /** Animates one property of the unit over 0.2 s as the script's animation eventId, and lets it end. */
    private void animate(String id, String property, Object value, String eventId) {
        HashMap<String, Object> change = new HashMap<>();
        change.put("property", property);
        change.put("value", value);
        HashMap<String, Object> entry = new HashMap<>();
        entry.put(id, list(change));
        // The animation list holds one entry that maps the unit id to its list of property
        // changes, with a duration of 0.2 seconds; idle then runs two seconds of main-looper time,
        // well past the end.
        new AnimateAllRunnable(manager, (java.util.List) list(entry), 0.2, null, eventId).run();
        idle();
    }

    private void layout() {
        // The root always gets exactly 400 by 400 px, which is the frame every test's coordinates
        // assume.
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 400);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time equals the event time and the meta state is 0; the event is recycled once
        // dispatched, so listeners must not keep it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private boolean sent(String script) {
        // Substring match, so callers can check the start of a call and ignore its trailing
        // arguments.
        for (String s : scripts) if (s.contains(script)) return true;
        return false;
    }

    private static void idle() {
        // Runs every main-looper task due within the next two simulated seconds, which covers the
        // short animations and delayed posts used here.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    @Test
    public void aTapOnAnImageFiresItsEvent() {
        ImageCropView image = make("img", props("unit", "image"), 100, 100);
        image.addEventListener("tap", new TriggerEventCallback(manager, "img", "tap"));
        touch(image, MotionEvent.ACTION_DOWN, 50, 50);
        // A down and an up at the same point with no move in between make a tap.
        touch(image, MotionEvent.ACTION_UP, 50, 50);
        assertTrue(scripts.toString(), sent("window.core.triggerEvent('img', 'tap', "));
    }

    @Test
    public void aTextShowsItsSource() {
        // AsyncTasks run inline on the calling thread, so the text build has finished once
        // setProperty returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // The root sits in a real activity window, which the web view rebuild below needs.
        activity.setContentView(root);
        RichTextView text = make("txt", props("unit", "Text"), 200, 100);
        HashMap<String, Object> constraint = new HashMap<>();
        constraint.put("scaleX", 1);
        constraint.put("scaleY", 1);
        constraint.put("width", 200);
        HashMap<String, Object> source = new HashMap<>();
        source.put("textflow", "<p><span fontSize=\"12px\">Hello</span> <span>world</span></p>");
        source.put("html", "<div style=\" \">Hello world</div>");
        source.put("constraint", constraint);
        manager.setProperty("txt", "source", source);
        idle();
        // The text's height differs from its fixed frame's: it is rebuilt in a web view.
        assertTrue(Shadows.shadowOf(text.webView).getLastLoadDataWithBaseURL().data.contains("Hello world"));
    }

    private static HashMap<String, Object> textSource(String words) {
        HashMap<String, Object> constraint = new HashMap<>();
        constraint.put("scaleX", 1);
        constraint.put("scaleY", 1);
        constraint.put("width", 200);
        HashMap<String, Object> source = new HashMap<>();
        source.put("textflow", "<p><span fontSize=\"12px\">" + words + "</span></p>");
        source.put("html", "<div style=\" \">" + words + "</div>");
        source.put("constraint", constraint);
        return source;
    }

    @Test
    public void aTextShowsItsLatestSourceWhenTheFirstIsStillBuilding() {
        ArrayList<Runnable> builds = new ArrayList<>();
        // Builds are queued instead of run, so both source requests are made before either build
        // completes.
        ShadowPausedAsyncTask.overrideExecutor(builds::add);
        RichTextView text = make("txt", props("unit", "Text"), 200, 100);
        manager.setProperty("txt", "source", textSource("Hello"));
        manager.setProperty("txt", "source", textSource("Bye"));
        // The loop re-reads the size, so builds queued while an earlier build runs also get run.
        for (int i = 0; i < builds.size(); i++) builds.get(i).run();
        idle();
        // The older "Hello" build finishes after "Bye" was requested, yet the view must end up
        // with "Bye".
        assertTrue(text.html, text.html.contains("Bye"));
    }

    @Test
    public void aShapeFitsItsPathInsideItsBorder() {
        ShapeView shape = make("sh", props("primitive", "path", "path", "M0 0 L10 0 L10 10 L0 10 Z"), 100, 100);
        HashMap<String, Object> solid = new HashMap<>();
        solid.put("weight", 4);
        HashMap<String, Object> border = new HashMap<>();
        border.put("solid", solid);
        manager.setProperty("sh", "border", border);
        android.graphics.RectF bounds = new android.graphics.RectF();
        // The 10 px square path is fitted to the 100 px view inset by half the 4 px border weight:
        // 2 px on each side, giving 2 to 98.
        shape.buildShapePath(null, shape.borderWeight).computeBounds(bounds, true);
        assertEquals(new android.graphics.RectF(2, 2, 98, 98), bounds);
    }

    @Test
    public void aScrollAreaSnapsAndReportsItsMarker() {
        // The scroll flag 1 makes this a horizontal scroll area, 1200 px wide in a 400 px view.
        SnapScrollLayout scroll = make("hs", props("unit", "scrollable", "scrollFlags", 1), 400, 400);
        manager.setProperty("hs", "contentSize", list(1200, 400));
        HashMap<String, Object> markers = new HashMap<>();
        HashMap<String, Object> m1 = new HashMap<>();
        m1.put("data", list(300, 0));
        markers.put("m1", m1);
        manager.setProperty("hs", "markers", markers);
        HashMap<String, Object> snap = new HashMap<>();
        HashMap<String, Object> at300 = new HashMap<>();
        at300.put("data", list(300, 0));
        snap.put("x", list(list("m1", at300)));
        snap.put("y", list());
        manager.setProperty("hs", "snapMarkers", snap);
        // onShow comes before the final layout, which then measures the content at its 1200 px
        // width.
        scroll.onShow();
        layout();
        // Snapping from x 250 settles on the m1 marker at 300; the scroll itself happens on the
        // looper, so the position is checked only after idle.
        assertEquals(false, scroll.snapTo(250, -1));
        idle();
        assertEquals(300, scroll.horizontalView.getScrollX());
        assertTrue(scripts.toString(), sent("window.core.triggerEvent('hs', 'MARKER', ['m1'])"));
    }

    private void link(String source, String property, String target, String targetProperty) {
        // Creating synchroListener again in a later call keeps the first unit, so calling link
        // several times in one test is harmless.
        manager.createUnit("synchroListener", props("unit", ""));
        HashMap<String, Object> link = new HashMap<>();
        link.put("_id", target);
        link.put("property", targetProperty);
        link.put("reverse", false);
        HashMap<String, Object> byProperty = new HashMap<>();
        // The links map is keyed first by source unit id and then by property; each entry names a
        // target id and property, not reversed.
        byProperty.put(property, list(link));
        HashMap<String, Object> links = new HashMap<>();
        links.put(source, byProperty);
        manager.setProperty("synchroListener", "links", links);
    }

    /** A zoom area in a window, whose layout pass gives the zoom engine its sizes. */
    private ZoomMapView zoomArea() {
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(root);
        ZoomMapView zoom = make("z", props("unit", "zoomable"), 400, 400);
        manager.setProperty("z", "contentSize", list(400, 400));
        layout();
        // Runs the posted tasks that hand the laid-out sizes to the zoom engine before any gesture
        // arrives.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return zoom;
    }

    @Test
    public void twoFingersMovingApartZoomIn() {
        ZoomMapView zoom = zoomArea();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        for (int step = 0; step <= 10; step++) {
            // 200 to 380 px apart.
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = 100 - 9 * step;
            b.x = 300 + 9 * step;
            a.y = b.y = 200;
            if (step == 0) {
                // The first finger goes down alone, as a real gesture would start.
                zoom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, fingers, new MotionEvent.PointerCoords[] {a}, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            // At step 0 the second finger joins at pointer index 1, encoded in the action's
            // pointer-index bits; every later step is a move of both fingers.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            zoom.dispatchTouchEvent(MotionEvent.obtain(0, step * 16, action, 2, fingers, new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The fingers end 1.9 times as far apart as they began (380 against 200), so the zoom must
        // exceed 1.5.
        assertTrue(String.valueOf(zoom.zoomView.getRealZoom()), zoom.zoomView.getRealZoom() > 1.5f);
    }

    @Test
    public void aZoomAreaFollowsALinkedZoom() {
        ZoomMapView zoom = zoomArea();
        link("src", "zoom", "z", "zoom");
        // Sending the value 50 from src through the zoom link must leave the linked zoom area at
        // 2, both in the zoom engine and in the content view's scale.
        manager.invokeMethod("synchroListener", "synchronize", list("src", "zoom", 50, false));
        assertEquals(2f, zoom.zoomView.getRealZoom(), 0.001f);
        assertEquals(2f, zoom.contentView.getScaleX(), 0.001f);
    }

    private StackPagerView gallery(String id) {
        HashMap<String, Object> mapping = new HashMap<>();
        HashMap<String, Object> flat = new HashMap<>();
        for (String s : Arrays.asList("a", "b", "c")) {
            mapping.put(s, "id-" + s);
            // Each of the three stacks maps to a child id with an empty list of flat children;
            // stacksOrder gives the markers ma, mb and mc.
            flat.put("id-" + s, list());
        }
        return make(id, props("unit", "gallery", "direction", 1, "stacks", list("a", "b", "c"), "stacksMapping", mapping,
                "stacksFlatChildIds", flat, "stacksOrder", list("ma", "mb", "mc")), 400, 400);
    }

    @Test
    public void aGalleryPagesAndMovesItsLinkedUnit() {
        StackPagerView pages = gallery("g1");
        manager.createUnit("btn", props("unit", "button", "stacks", list("off", "on")));
        link("g1", "states", "btn", "states");
        HashMap<String, Object> flags = new HashMap<>();
        flags.put("states", true);
        // The states link is followed only while this flag is set for the gallery.
        manager.setProperty("g1", "synchronisableProperties", flags);
        pages.onShow();
        manager.setProperty("g1", "defaultIndex", 2);
        idle();
        // Index 2 is the third page, so the gallery must report the third marker, mc, and pass the
        // move on to the linked button through a layer call.
        assertEquals(2, pages.verticalPager.getCurrentItem());
        assertTrue(scripts.toString(), sent("window.core.triggerEvent('g1', 'MARKER', ['mc'])"));
        assertTrue(scripts.toString(), sent("window.core.triggerFunction('btn', 'layer', [{ layerId: 1, fromView: true}"));
    }

    @Test
    public void aListShowsItsItems() {
        HashMap<String, Object> margin = new HashMap<>();
        for (String k : Arrays.asList("l", "r", "t", "b")) margin.put(k, 0);
        RecyclerContainer list = make("list", props("unit", "list", "margin", margin, "wrap", false,
                "isScrollBar", false, "direction", 1), 400, 400);
        for (String id : Arrays.asList("i1", "i2", "i3")) {
            manager.createUnit(id, props("unit", "unit"));
            // Each item is moved to index 0 of the list.
            manager.moveView("list", id, 0);
        }
        list.onShow();
        idle();
        layout();
        assertEquals(3, list.recyclerView.getAdapter().getItemCount());
        assertEquals(3, list.recyclerView.getChildCount());
        // All three items are adapted and laid out as children, and the list reports a renderer
        // allocated for i3.
        assertTrue(scripts.toString(), sent("window.core.triggerFunction('list', 'rendererAllocated', ['i3'])"));
    }

    @Test
    public void aCollectionShowsItsChildren() {
        HashMap<String, Object> margin = new HashMap<>();
        for (String k : Arrays.asList("l", "r", "t", "b")) margin.put(k, 0);
        // Same setup as the list above, but with wrap set to true.
        RecyclerContainer collection = make("col", props("unit", "collection", "margin", margin, "wrap", true,
                "isScrollBar", false, "direction", 1), 400, 400);
        for (String id : Arrays.asList("c1", "c2")) {
            manager.createUnit(id, props("unit", "unit"));
            manager.moveView("col", id, 0);
        }
        collection.onShow();
        idle();
        layout();
        assertEquals(2, collection.recyclerView.getChildCount());
    }

    @Test
    public void aPopupOpensAndClosesItsContent() {
        make("pop", props("unit", "popUpRootStateStack"), 400, 400);
        ShadowLayout content = make("inner", props("unit", "unit"), 100, 100);
        // Opening the popup with the inner unit's id marks that unit ready to draw, and closing it
        // clears the flag.
        manager.invokeMethod("pop", "open", list("inner"));
        assertTrue(content.readyToDraw);
        manager.invokeMethod("pop", "close", list("inner"));
        assertEquals(false, content.readyToDraw);
    }

    @Test
    public void aUserInteractionRestartsTheIdleTimers() {
        manager.createUnit("tm", props("unit", "timer"));
        manager.createUnit("idleListener", props("unit", ""));
        HashMap<String, Object> objects = new HashMap<>();
        objects.put("tm", true);
        manager.setProperty("idleListener", "objects", objects);
        TimelineAnimationView timer = (TimelineAnimationView) manager.getUnit("tm");
        // Any non-zero iteration count shows whether the interaction reset it.
        timer.iteration = 3;
        // get() without setup runs no lifecycle callbacks, so the idle listener is assigned to the
        // activity directly.
        IdleAnimationActivity activity = Robolectric.buildActivity(IdleAnimationActivity.class).get();
        activity.idleListener = (ObjectState) manager.getUnit("idleListener");
        activity.onUserInteraction();
        assertEquals(0, timer.iteration);
        assertTrue(timer.animator.isStarted());
        // A user interaction resets the registered timer, starts its animator and stamps the
        // listener's time; -1 counts as no timestamp.
        assertTrue(activity.idleListener.timestamp != -1);
    }

    @Test
    public void draggingDropsOnATarget() {
        HashMap<String, Object> flags = new HashMap<>();
        DraggableView target = make("t", props("unit", "dragdrop", "lockWhenDropped", false, "zIndexBoost", false,
                "ignoreStatesWhenDropped", false), 100, 100);
        // The target spans x 200 to 300 of the root, so a drag to x 250 ends over it.
        target.setX(200);
        DraggableView item = make("d", props("unit", "dragdrop", "lockWhenDropped", true, "zIndexBoost", false,
                "ignoreStatesWhenDropped", false), 100, 100);
        target.onShow();
        item.onShow();
        manager.setProperty("d", "draggable", 1);
        // The drop targets are passed as a list holding one list of ids.
        manager.invokeMethod("d", "refreshDropTargetUnits", list(list("t")));
        touch(item, MotionEvent.ACTION_DOWN, 50, 50);
        touch(item, MotionEvent.ACTION_MOVE, 250, 50);
        // The move reports entering t and the up drops onto it; since lockWhenDropped is true, the
        // dragged unit is no longer draggable after the drop.
        touch(item, MotionEvent.ACTION_UP, 250, 50);
        idle();
        assertTrue(scripts.toString(), sent("window.core.triggerEvent('d', 'OBJECT_DRAG_ENTER', ['t'])"));
        assertTrue(scripts.toString(), sent("window.core.triggerEvent('d', 'OBJECT_DRAG_DROP', ['t'])"));
        assertEquals("t", item.dropTargetId);
        assertEquals(false, item.draggable);
    }

    @Test
    public void anAnimationReachesItsEndStateAndFiresItsEvent() {
        ShadowLayout unit = make("u", props("unit", "unit"), 100, 100);
        unit.onShow();
        // The opacity runs to 0.25; the end alpha and the trigger for the animation's own event id
        // are checked.
        animate("u", "opacity", 0.25, "anim1");
        assertEquals(0.25f, unit.getAlpha(), 0.001f);
        assertTrue(scripts.toString(), sent("window.core.triggerEvent('anim1', 'animate')"));
    }

    @Test
    public void aClipAnimationKeepsTheShadowMarginFromStartToEnd() {
        // The shadow bounds reach 10 px beyond the frame on every side.
        ArrayList<Object> margin = list(-10, -10, 10, 10);
        HashMap<String, Object> size = ScriptRecorder.map("left", 0, "top", 0, "width", 50, "height", 40);
        ShapeView shape = make("sh", props("primitive", "rect", "shadowBounds", margin), 120, 120);
        shape.createTransformAnimation(size).update(0f);
        // At the start of the transform the 120 px frame, less 10 px of shadow margin on each
        // side, gives a current width of 100.
        assertEquals(100, shape.getCurrentWidth());
        ShadowLayout world = make("w", props("unit", "graphicWorld", "shadowBounds", margin), 120, 120);
        // The animation ends at the requested 50 by 40 size, so the end state, like the start,
        // leaves the shadow margin out of the reported size.
        animate("w", "transform", size, "anim2");
        assertEquals(50, world.getCurrentWidth());
        assertEquals(40, world.getCurrentHeight());
    }
}
