/*
 * A FrameLayout unit view that places itself from a transform map, paints a solid or gradient
 * background with optional rounded corners, and draws cached drop shadows in a margin,
 * shadowBounds, around its content. A render manager binds it with data; allocate, onShow, load
 * and unload then move it between shown and hidden by resolving or rejecting a pending
 * AsyncResult. Touches inside the content area go to a lazily created gesture detector, which
 * reports taps, swipes and touch up or down to listeners registered by event name. Shadow bitmaps
 * are rebuilt on the next draw after a layout request, a shadow change or a resizing animation
 * frame. The animation factories return tracks that interpolate opacity, corner radius, scale or
 * clip size.
 */
package app.crop;

import action.ActionResult;
import app.core.EventStringBuilder;
import app.animation.AnimationTrack;
import app.device.DeviceInfo;
import app.publication.PublicationCache;
import task.AsyncResult;
import element.Element;
import element.ElementListener;
import element.Priority;
import app.control.PlayerControl;
import reporting.ErrorReporter;
import util.Interpolator;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.TriggerEventCallback;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ShadowLayout extends FrameLayout implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, Element, PlayerControl {

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * Shared by every instance and filled on the first call to getGestureEvents; it holds the
     * event names whose listeners need the gesture detector.
     */
    public static HashMap<String, Boolean> gestureEvents = null;
    public androidx.core.view.GestureDetectorCompat gestureDetector;
    /**
     * True until the first onLayout, which clears it and then runs onReady and pendingLayoutAction
     * once.
     */
    public Boolean layoutPending = true;
    public Runnable pendingLayoutAction = null;
    /**
     * Sum of the down and current event times of the last fling handled, which onFling uses to
     * drop a repeat of the same pair.
     */
    public long lastFlingTime = 0L;
    /**
     * Set on ACTION_MOVE when movement leans vertical or horizontal; while either is set,
     * onTouchEvent asks the parent not to intercept.
     */
    public boolean verticalSwipeActive = false;
    public boolean horizontalSwipeActive = false;
    /**
     * Position of the last ACTION_DOWN, the origin for deciding which axis a move leans toward.
     */
    public float touchDownX = 0;
    public float touchDownY = 0;
    public int defaultLayerType = 0;
    public Map data = null;
    public final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    public RenderManager manager = null;
    public String proxyId = null;
    public boolean pendingRender = false;
    /**
     * Set by onShow and cleared by unload; isActive and isRendered report it, and it gates
     * deferred allocation in onAttach and updateProperties.
     */
    public boolean readyToDraw = false;
    /**
     * When set while the view isn't ready, the next onAttach or updateProperties clears it and
     * calls onShow.
     */
    public boolean needToBeAllocated = false;
    /**
     * Created by allocate; applyUpdate resolves it from onShow or rejects it from unload while it
     * is still active.
     */
    public AsyncResult pendingResult = null;
    public Priority updateMode = Priority.IMMEDIATE;
    public boolean attached = false;
    public boolean isContainer = false;
    /**
     * When true, onShow marks the view ready but leaves pendingResult unresolved.
     */
    public boolean animationSuspended = false;
    /**
     * Containing "shadows" stops the transform animations from recycling shadow bitmaps each
     * frame.
     */
    public List<String> disabledEffects = new ArrayList<>();
    public Boolean userInteraction = true;
    /**
     * The view is shown only when visible is true and hidden is false; setHidden and setVisible
     * keep Android visibility in step with both.
     */
    public Boolean hidden = false;
    public Boolean visible = true;
    public Number opacity = 1;
    /**
     * Map with numeric left, top, width and height and an optional rotate; while null or empty,
     * the size getters return 0.
     */
    public Map transform = null;
    /**
     * Fill read by drawBackground: a "solid" entry, or a "linear" or "radial" gradient.
     */
    public Map background = null;
    public int zindex = 0;
    public boolean includeInLayout = true;
    /**
     * Marker key mapped to the "data" entry of its marker map, filled by setMarkers.
     */
    public HashMap<Object, Object> markers = new HashMap<>();
    /**
     * Fractions of width and height; the constructor adds two 0.5 values, and getPivotX/Y and
     * getBoundingBox read both indexes.
     */
    public ArrayList anchorPoint = new ArrayList(); // default 50%, 50%
    public boolean muted = false;
    public Map<String, Object> observableUnits = null;
    /**
     * Top-left, top-right, bottom-right, bottom-left, the order roundRectPath takes; every reader
     * indexes all four.
     */
    public ArrayList<Number> cornerRadius = new ArrayList<Number>(Arrays.asList(0, 0, 0, 0));
    public Boolean hasRoundedCorners = false;
    /**
     * Substituted four times when setRadius or createCornerRadiusAnimation receives an empty list.
     */
    public int defaultCornerRadius = 0;
    /**
     * Callbacks by event name; each gesture callback looks its key up here, so a missing key just
     * suppresses that event.
     */
    public HashMap<String, ElementListener> gestureListeners = new HashMap<>();
    /**
     * Origin at 0,0; while empty, the whole view counts as content, both in hit tests and in
     * getCurrentWidth/Height.
     */
    public final Rect clipRect = new Rect();
    public boolean blinded = false;

    /**
     * Each map holds numeric x, y, blur, spread and color, plus an optional alpha; drawShadows
     * paints them in list order.
     */
    public ArrayList<Map<String, Object>> shadows = null;
    /**
     * Margin for shadows as left, top, right, bottom, with left and top negative: (-10, -10, 10,
     * 10) adds 20 to each dimension and places content 10 in. Empty means no margin.
     */
    public final Rect shadowBounds = new Rect();

    /**
     * Cache kept parallel to shadows by index; null makes drawShadows rebuild every bitmap.
     */
    public ArrayList<Bitmap> shadowBitmaps = null;
    /**
     * Reused for every shadow bitmap; setBitmap points it at a new target each time.
     */
    public Canvas offscreenCanvas = new Canvas();

    public final SmoothPaint shadowPaint = new SmoothPaint();
    public final FillPaint fillPaint = new FillPaint();

    /**
     * Gradient built by createGradientShader and reused until setBackground clears it.
     */
    public Shader shader = null;
    /**
     * Property and value pairs appended by setProxyProperty in call order; null until the first
     * call.
     */
    public ArrayList<HashMap<String, Object>> rendererProperties = null;
    public Boolean proxy = false;
    public Boolean isReserved = false;
    public HashMap<Object, Object> proxyMapping = new HashMap<>();


    /**
     * An empty map gives transparent. Otherwise alpha is read as text, parsed as a fraction and
     * scaled with truncation, so 0.5 gives 127; red, green and blue must be Numbers from 0 to 255.
     */
    public static int colorFromMap(Map color) {
        if (color.size() == 0) return Color.TRANSPARENT;
        int alpha = (int) (Float.valueOf(color.get("alpha").toString()) * 255);
        int red = ((Number) color.get("red")).intValue();
        int green = ((Number) color.get("green")).intValue();
        int blue = ((Number) color.get("blue")).intValue();
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Splits stop maps, each with an "rgba" color map and a numeric "ratio", into a two-element
     * list: an int[] of colors and a float[] of positions in the same order, which
     * createGradientShader passes to the gradient.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList gradientStops(ArrayList stops) {
        int[] colors = new int[stops.size()];
        float stopPositions[] = new float[stops.size()];

        for (int i = 0; i < stops.size(); ++i) {
            Map stop = (Map)(stops.get(i));
            colors[i] = colorFromMap((Map)stop.get("rgba"));
            stopPositions[i] = ((Number)stop.get("ratio")).floatValue();
        }

        return new ArrayList(Arrays.asList(colors, stopPositions));
    }

    /**
     * Reuses the given path after reset, or makes a new one when null. The radii array repeats
     * each corner's value for x and y, clockwise from top-left, so radius 8 on every corner gives
     * eight 8s.
     */
    public static Path roundRectPath(Path path, RectF rect, float topLeftRadius, float topRightRadius, float bottomRightRadius, float bottomLeftRadius) {
        if (path == null) {
            path = new Path();
        } else {
            path.reset();
        }
        path.addRoundRect(rect, new float[] {topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius}, Path.Direction.CW);
        return path;
    }

    /**
     * Walks solid, then rgba, checking the type at each level; anything missing or of another type
     * gives transparent instead of a cast failure.
     */
    public static int solidColorOf(Map transform) {
        if ((transform != null)
                && (!transform.isEmpty())
                && (transform.containsKey("solid"))
                && (transform.get("solid") instanceof Map)
                && (((Map) transform.get("solid")).containsKey("rgba"))
                && (((Map) transform.get("solid")).get("rgba") instanceof Map)) {
            Map colorMap = (Map) ((Map) transform.get("solid")).get("rgba");
            return colorFromMap(colorMap);
        }
        return Color.TRANSPARENT;
    }

    /**
     * Rotates by a radians around center and truncates to int. A positive angle moves a point
     * right of center upward: 90 degrees takes (cx+1, cy) to (cx, cy-1). That is why
     * getBoundingBox negates the view's rotation.
     */
    public static Point rotatePoint(Point aPoint, double a, Point center) {
        Point rotatedPoint = new Point();
        rotatedPoint.x = (int) (center.x + (aPoint.x - center.x) * Math.cos(a) + (aPoint.y - center.y) * Math.sin(a));
        rotatedPoint.y = (int) (center.y - (aPoint.x - center.x) * Math.sin(a) + (aPoint.y - center.y) * Math.cos(a));
        return rotatedPoint;
    }

    /**
     * A type in this set makes addEventListener create the gesture detector;
     * "forceGestureDetection" creates it even though no callback here handles that name.
     */
    public static HashMap<String, Boolean> getGestureEvents() {
        if (gestureEvents == null) {
            gestureEvents = new HashMap<String, Boolean>();
            gestureEvents.put("touchdown", true);
            gestureEvents.put("touchup", true);
            gestureEvents.put("swiperight", true);
            gestureEvents.put("swipeleft", true);
            gestureEvents.put("swipeup", true);
            gestureEvents.put("swipedown", true);
            gestureEvents.put("tap", true);
            gestureEvents.put("doubletap", true);
            gestureEvents.put("forceGestureDetection", true);
        }
        return gestureEvents;
    }

    /**
     * The low 24 bits of "color" give RGB and "alpha" defaults to 1. Color 0x336699 with alpha 0.5
     * gives alpha 127, or 255 when ignoreShadowAlpha is set.
     */
    public static int shadowColor(Map shadow, boolean ignoreShadowAlpha) {
        int color = ((Number)shadow.get("color")).intValue();
        double alpha = 1.0;
        if (shadow.get("alpha") != null) alpha = ((Number)shadow.get("alpha")).doubleValue();
        return Color.argb(ignoreShadowAlpha ? 255 : (int)(255 * alpha), (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
    }

    /**
     * Gives the view a generated id and the two anchor entries that getPivotX/Y and getBoundingBox
     * read by index.
     */
    public ShadowLayout(Context context) {
        super(context);
        setId(View.generateViewId());
        anchorPoint.add(0.5f);
        anchorPoint.add(0.5f);
        Handler mainHandler = new Handler();
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Switches to a hardware layer only when it isn't already on one and fitsHardwareLayer allows
     * it; returns whether the layer type changed.
     */
    public final boolean enableHardwareLayer() {
        if (getLayerType() != LAYER_TYPE_HARDWARE && fitsHardwareLayer()) {
            setLayerType(LAYER_TYPE_HARDWARE, null);
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless pendingResult exists and is still active, so calls after it settles are
     * ignored. Showing resolves with the mode. Hiding rejects, and only an IMMEDIATE hide also
     * posts a release of the manager, which must be a UnitManager, to run after the current work.
     */
    public final void applyUpdate(boolean doShow, Priority mode) {

        if (pendingResult == null || !pendingResult.isActive()) return;

        if (doShow) {
            pendingResult.resolve(mode);
        } else {
            pendingResult.reject(mode);
            if (mode == Priority.IMMEDIATE) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        ((UnitManager) manager).release();
                    }
                });
            }
        }
    }

    /**
     * Reports true for every element passed, without looking at children.
     */
    @Override
    public boolean containsChild(Element widget) {
        return true;
    }

    /**
     * Stores the manager, proxy id and data that later lookups use. A "shadowBounds" list of
     * exactly four Numbers sets the margin as left, top, right, bottom; any other shape keeps the
     * previous bounds. The result is null.
     */
    @Override
    public ActionResult bind(RenderManager manager, String proxyId, Map data) {

        this.proxyId = proxyId;
        this.data = data;
        this.manager = manager;

        if (data != null) {
            Object shadowBoundsObject = data.get("shadowBounds");
            if (shadowBoundsObject instanceof ArrayList) {
                ArrayList shadowBoundsArray = (ArrayList)shadowBoundsObject;
                if (shadowBoundsArray.size() == 4) {
                    shadowBounds.set(
                            ((Number)(shadowBoundsArray.get(0))).intValue(),
                            ((Number)(shadowBoundsArray.get(1))).intValue(),
                            ((Number)(shadowBoundsArray.get(2))).intValue(),
                            ((Number)(shadowBoundsArray.get(3))).intValue());
                }
            }

            final Boolean isAnimatedShadow = (Boolean)data.get("isAnimatedShadow");
        }
        return null;
    }

    public final SingleMapList buildGestureEvent(String type, MotionEvent motionEvent) {
        HashMap<String, Object> eventData = new HashMap<>();
        // The current session's data must hold a "projectMetrics" map; a missing key falls back to
        // 0, and ratio falls back to 1.
        Map metrics = ((Map)(PublicationCache.getInstance().getCurrentSession().data.get("projectMetrics")));

        Number projectTop = metrics.containsKey("top") ? ((Number)(metrics.get("top"))) : 0;
        Number projectLeft = metrics.containsKey("left") ? ((Number)(metrics.get("left"))) : 0;
        Number projectWidth = metrics.containsKey("width") ? ((Number)(metrics.get("width"))) : 0;
        Number projectHeight = metrics.containsKey("height") ? ((Number)(metrics.get("height"))) : 0;
        Number projectRatio = metrics.containsKey("ratio") ? ((Number)(metrics.get("ratio"))) : 1;

        // The parent must be a View; the top-left of its visible rectangle on screen serves as the
        // window origin.
        View showWin = (View)getParent();
        Rect visibleRect = new Rect();
        showWin.getGlobalVisibleRect(visibleRect);

        // Raw coordinates are on screen, so subtracting two origins gives two frames for one
        // touch: raw x 300 with project left 40 and parent left 20 gives 260 and 280.
        float xRelativeToProject = motionEvent.getRawX() - projectLeft.floatValue();
        float yRelativeToProject = motionEvent.getRawY() - projectTop.floatValue();

        float xRelativeToWindow = motionEvent.getRawX() - visibleRect.left;
        float yRelativeToWindow = motionEvent.getRawY() - visibleRect.top;

        eventData.put("gesture", new PositionMetrics(type, xRelativeToWindow, projectRatio, yRelativeToWindow, visibleRect, xRelativeToProject, yRelativeToProject, projectWidth, projectHeight));
        return new SingleMapList(eventData);
    }

    public int getZindex() {
        return zindex;
    }


    /**
     * Each transform getter returns 0 while the transform is null or empty, and otherwise casts
     * its key to Number, so a present transform must carry left, top, width and height.
     */
    public int getTransformLeft() {
        if (transform == null || transform.size() <= 0) return 0;
        return ((Number) (transform.get("left"))).intValue();
    }

    public int getTransformTop() {
        if (transform == null || transform.size() <= 0) return 0;
        return ((Number) (transform.get("top"))).intValue();
    }

    public int transformWidthFor(Boolean newValue) {
        if (transform == null || transform.size() <= 0) return 0;
        return ((Number) (transform.get("width"))).intValue();
    }

    public int getTransformWidth() {
        return transformWidthFor(true);
    }

    public int transformHeightFor(Boolean newValue) {
        if (transform == null || transform.size() <= 0) return 0;
        return ((Number) (transform.get("height"))).intValue();
    }

    public int getTransformHeight() {
        return transformHeightFor(true);
    }

    /**
     * With a ratio of 1, setTransform's pivot term getPivotX() * (1 - ratio) is 0 and the scale
     * stays 1.
     */
    public float getTransformRatioX() {
        return 1.0f;
    }

    public float getTransformRatioY() {
        return 1.0f;
    }

    /**
     * Looks up the first id in "parent_ids" through the manager, which must be a UnitManager; data
     * must be non-null and the list non-empty. The result is null when the list or its first entry
     * is absent or not a String.
     */
    public Element getWorldView() {
        Object pids = data.get("parent_ids");

        if (pids != null && pids instanceof ArrayList) {
            Object oid = ((ArrayList)pids).get(0);
            if (oid != null && oid instanceof String) {
                return ((UnitManager) manager).getUnit(((String)oid));
            }
        }

        return null;
    }

    /**
     * Rejects views with no transform and views wider or taller than DeviceInfo's maximum texture
     * size.
     */
    public final boolean fitsHardwareLayer() {
        if ((transform == null) || (transform.size() == 0) || (getTransformWidth() > DeviceInfo.getMaxTextureSize()) || (getTransformHeight() > DeviceInfo.getMaxTextureSize())) {
            return false;
        }

        return true;
    }

    /**
     * Returning false lets the framework apply alpha per draw instead of through an offscreen
     * buffer, so views that fail fitsHardwareLayer take that path.
     */
    @Override
    public final boolean hasOverlappingRendering() {
        return fitsHardwareLayer();
    }

    /**
     * Only the first layout clears layoutPending and runs onReady, then pendingLayoutAction; later
     * passes only lay out children, so pendingLayoutAction must be set before that first pass to
     * run at all.
     */
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (layoutPending) {
            layoutPending = false;
            onReady();
            if (pendingLayoutAction != null) {
                pendingLayoutAction.run();
            }
        }
    }

    /**
     * Empty hook for subclasses, called once from the first onLayout.
     */
    public void onReady() {}

    /**
     * Marks the view ready and, unless animations are suspended, resolves the pending allocation
     * with the stored updateMode.
     */
    @Override
    public void onShow() {
        readyToDraw = true;
        if (!animationSuspended) {
            applyUpdate(true, updateMode);
        }
    }

    /**
     * GestureDetector returns this from its onTouchEvent for ACTION_DOWN; true makes the view
     * claim the gesture so it gets the moves and the up that follow.
     */
    @Override
    public final boolean onDown(MotionEvent motionEvent) {
        return gestureDetector != null;
    }

    @Override
    public final void onShowPress(MotionEvent motionEvent) {

    }

    /**
     * Without a doubletap listener, the tap fires as soon as the finger lifts; with one, it waits
     * for onSingleTapConfirmed, so each tap reaches the tap listener by one of the two paths.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        if (gestureListeners.containsKey("tap") && (!gestureListeners.containsKey("doubletap"))) {
            gestureListeners.get("tap").onEvent(buildGestureEvent("tap", motionEvent));
            return true;
        }
        return false;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent downMotionEvent, MotionEvent motionEvent, float velocityX, float velocityY) {

        if (downMotionEvent != null && motionEvent != null) {

            // Summing both event times gives the same key when the same down and up pair arrives
            // twice.
            final long eventDate = downMotionEvent.getEventTime() + motionEvent.getEventTime();

            // Ignore a fling already handled for the same pair of events
            if (eventDate == lastFlingTime) return false;
            lastFlingTime = eventDate;

            // Horizontal directions are tested first and any x difference counts: a fling from
            // (100, 100) to (101, 300) reports swiperight if that listener exists, and swipedown
            // only when it doesn't.
            if (downMotionEvent.getX() < motionEvent.getX() && gestureListeners.containsKey("swiperight")) {
                gestureListeners.get("swiperight").onEvent(buildGestureEvent("swiperight", motionEvent));
                return true;
            }
            else if (downMotionEvent.getX() > motionEvent.getX() && gestureListeners.containsKey("swipeleft")) {
                gestureListeners.get("swipeleft").onEvent(buildGestureEvent("swipeleft", motionEvent));
                return true;
            }
            else if (downMotionEvent.getY() < motionEvent.getY() && gestureListeners.containsKey("swipedown")) {
                gestureListeners.get("swipedown").onEvent(buildGestureEvent("swipedown", motionEvent));
                return true;
            }
            else if (downMotionEvent.getY() > motionEvent.getY() && gestureListeners.containsKey("swipeup")) {
                gestureListeners.get("swipeup").onEvent(buildGestureEvent("swipeup", motionEvent));
                return true;
            }
        }

        return false;
    }

    /**
     * Used only when both tap and doubletap listeners exist; the detector calls it once the
     * double-tap window passes without a second tap.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        if (gestureListeners.containsKey("tap") && gestureListeners.containsKey("doubletap")) {
            gestureListeners.get("tap").onEvent(buildGestureEvent("tap", motionEvent));
            return true;
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        if (gestureListeners.containsKey("doubletap")) {
            gestureListeners.get("doubletap").onEvent(buildGestureEvent("doubletap", motionEvent));
            return true;
        }
        return false;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        float touchX = motionEvent.getX();
        float touchY = motionEvent.getY();

        // With no margin, a non-empty clipRect bounds the touch area; with a margin, only the
        // content area inside it counts.
        boolean withinBounds;
        if (shadowBounds.isEmpty()) {
            withinBounds = clipRect.isEmpty() || clipRect.contains((int) touchX, (int) touchY);
        } else {
            // A margin of (-10, -10, 10, 10) on a 120x70 view gives content (10, 10, 110, 60), so
            // touches on the shadow fall through.
            int right = -shadowBounds.left + (getWidth() - shadowBounds.width());
            int bottom = -shadowBounds.top + (getHeight() - shadowBounds.height());
            Rect contentBounds = new Rect(-shadowBounds.left, -shadowBounds.top, right, bottom);
            withinBounds = contentBounds.contains((int) touchX, (int) touchY);
        }

        // Touches out of bounds, with no detector, or with interaction disabled return false and
        // are left to views behind or to parents.
        if (withinBounds && gestureDetector != null && getUserInteraction()) {

            // Touch-down and touch-up listeners run before the detector sees the event, so a
            // touchup comes before any tap or fling that the same up triggers.
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (gestureListeners.containsKey("touchdown")) {
                        gestureListeners.get("touchdown").onEvent(buildGestureEvent("touchdown", motionEvent));
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    verticalSwipeActive = horizontalSwipeActive = false;
                    break;
                case MotionEvent.ACTION_UP:
                    if (gestureListeners.containsKey("touchup")) {
                        gestureListeners.get("touchup").onEvent(buildGestureEvent("touchup", motionEvent));
                    }
                    verticalSwipeActive = horizontalSwipeActive = false;
                    break;
            }

            // Each move recomputes horizontal intent from the down point: |dx| > |dy| sets it and
            // anything else clears it, so down (0, 0) and a move to (30, 10) set it.
            if (gestureListeners.containsKey("swiperight") || gestureListeners.containsKey("swipeleft")) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownX = motionEvent.getX();
                    touchDownY = motionEvent.getY();
                    horizontalSwipeActive = false;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    if (Math.abs(motionEvent.getX() - touchDownX) > Math.abs(motionEvent.getY() - touchDownY)) {
                        horizontalSwipeActive = true;
                    } else {
                        horizontalSwipeActive = false;
                    }
                } else {
                    horizontalSwipeActive = false;
                }
            }

            // Same test for the vertical axis, comparing |dy| with |dx| from the shared down
            // point.
            if (gestureListeners.containsKey("swipeup") || gestureListeners.containsKey("swipedown")) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownX = motionEvent.getX();
                    touchDownY = motionEvent.getY();
                    verticalSwipeActive = false;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    if (Math.abs(motionEvent.getY() - touchDownY) > Math.abs(motionEvent.getX() - touchDownX)) {
                        verticalSwipeActive = true;
                    } else {
                        verticalSwipeActive = false;
                    }
                } else {
                    verticalSwipeActive = false;
                }
            }

            // While an axis is active, the parent is asked not to intercept, so a scrolling
            // container can't take over the rest of the gesture.
            if (horizontalSwipeActive || verticalSwipeActive) {
                getParent().requestDisallowInterceptTouchEvent(horizontalSwipeActive || verticalSwipeActive);
            }

            // The detector's answer decides whether this view consumes the event.
            if (gestureDetector.onTouchEvent(motionEvent)) return true;
        }
        return false;
    }

    /**
     * Only clears pendingRender; the pending result and the ready state stay as they are.
     */
    @Override
    public void release() {
        pendingRender = false;
    }

    /**
     * The script's load shows the unit, then hands its data on to updateProperties.
     */
    @Override
    public void load(Map data) {
        onShow();
        updateProperties(data);
    }

    @Override
    public void onHide() {
    }

    /**
     * Called by a scroll container on its child views when its markers are shown again.
     */
    public void refresh() {
    }

    @Override
    public boolean isProxy() {
        return proxy;
    }

    @Override
    public boolean isActive() {
        return readyToDraw;
    }

    /**
     * Attached to a window: a unit whose allocation waited for it is shown now.
     */
    public void onAttach() {
        attached = true;
        // The flag is cleared before onShow, so a deferred allocation completes once.
        if (needToBeAllocated && !readyToDraw) {
            needToBeAllocated = false;
            onShow();
        }
    }

    /**
     * onAttach runs after the framework's own attach work, and onDetach runs before detach work in
     * onDetachedFromWindow.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onAttach();
    }

    @Override
    protected void onDetachedFromWindow() {
        onDetach();
        super.onDetachedFromWindow();
    }

    /**
     * Replaces data as a whole; later reads of parent_ids, flat_child_ids and renderer see the new
     * map.
     */
    @Override
    public void updateData(Map newData, Map diffs) {
        data = newData;
    }

    /**
     * Marks a render as pending and completes a deferred allocation the same way onAttach does.
     */
    @Override
    public void updateProperties(Map diffs) {
        pendingRender = true;
        if (needToBeAllocated && !readyToDraw) {
            needToBeAllocated = false;
            onShow();
        }
    }

    /**
     * Content width is the clip width, or the view width when there is no clip, minus the margin:
     * a 120 wide view with a 20 wide margin gives 100.
     */
    public int getCurrentWidth() {
        return clipRect.isEmpty() ? getWidth() - shadowBounds.width() : clipRect.width() - shadowBounds.width();
    }

    public int getCurrentHeight() {
        return clipRect.isEmpty() ? getHeight() - shadowBounds.height() : clipRect.height() - shadowBounds.height();
    }

    /**
     * Parent-space box of the rotated content. The view rotation, clockwise in degrees, is negated
     * and converted before rotatePoint. 100x50 at (0, 0) with anchor 0.5 and rotation 90 gives
     * about (25, -25, 75, 75), since the casts truncate.
     */
    public Rect getBoundingBox() {
        // Rotates the four corners around the anchor point and returns their bounds
        double angle = -(getRotation() * Math.PI / 180.0);
        float x = getX();
        float y = getY();
        float width = getCurrentWidth();
        float height = getCurrentHeight();
        Point center = new Point((int) (((Number) anchorPoint.get(0)).doubleValue() * width + x),
                (int) (((Number) anchorPoint.get(1)).doubleValue() * height + y));
        int left = (int) x;
        int top = (int) y;
        int right = (int) (x + width);
        int bottom = (int) (y + height);
        Point topLeft = rotatePoint(new Point(left, top), angle, center);
        Point topRight = rotatePoint(new Point(right, top), angle, center);
        Point bottomLeft = rotatePoint(new Point(left, bottom), angle, center);
        Point bottomRight = rotatePoint(new Point(right, bottom), angle, center);
        return new Rect(Math.min(Math.min(topLeft.x, topRight.x), Math.min(bottomLeft.x, bottomRight.x)),
                Math.min(Math.min(topLeft.y, topRight.y), Math.min(bottomLeft.y, bottomRight.y)),
                Math.max(Math.max(topLeft.x, topRight.x), Math.max(bottomLeft.x, bottomRight.x)),
                Math.max(Math.max(topLeft.y, topRight.y), Math.max(bottomLeft.y, bottomRight.y)));
    }

    public boolean getIncludeInLayout() {
        return includeInLayout;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    public void onDetach() {
        attached = false;
    }

    @Override
    public void clear() {
        unload();
    }

    /**
     * Rejects a pending allocation with NORMAL priority, so no manager release is posted, and only
     * then marks the view not ready.
     */
    @Override
    public void unload() {
        applyUpdate(false, Priority.NORMAL);
        readyToDraw = false;
    }

    @Override
    public RenderManager getManager() {
        return manager;
    }

    @Override
    public String getProxyId() {
        return proxyId;
    }

    @Override
    public void setNeedToBeAllocated(boolean flag) {
        needToBeAllocated = flag;
    }

    public boolean getNeedToBeAllocated() {
        return needToBeAllocated;
    }

    /**
     * Returns this; flat-child attach and detach add and remove through it, so a subclass with an
     * inner content view can redirect them.
     */
    public ShadowLayout getContentView() {
        return this;
    }

    /**
     * Depth first: each child listed in data's "flat_child_ids" detaches its own flat children
     * first, then, if it is a ShadowLayout, is removed from the content view. Ids the manager
     * doesn't know are skipped, and null data does nothing.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final void detachFlatChildren(HashMap indexes) {
        if (data == null) return;
        Object childIds = data.get("flat_child_ids");
        if (childIds instanceof ArrayList) {
            for (final String unitId : (ArrayList<String>) childIds) {
                Element unit = ((UnitManager) manager).getUnit(unitId);
                if (unit != null) {
                    unit.detachFlatChildren(indexes);
                    if (unit instanceof ShadowLayout) {
                        ShadowLayout unitView = (ShadowLayout) unit;
                        getContentView().removeChildView(unitView);
                    }
                }
            }
        }
    }

    public void removeChildView(ShadowLayout view) {
        removeView(view);
    }

    public void addChildAt(ShadowLayout view, int index) {
        addView(view, index);
    }


    /**
     * Mirrors detachFlatChildren: each child attaches its own flat children first, then is
     * inserted into the content view at a position chosen by zindex.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final void attachFlatChildren(HashMap indexes) {
        if (data == null) return;
        Object childIds = data.get("flat_child_ids");
        if (childIds instanceof ArrayList) {
            for (final String unitId : (ArrayList<String>) childIds) {
                Element unit = ((UnitManager) manager).getUnit(unitId);
                if (unit != null) {
                    unit.attachFlatChildren(indexes);
                    if (unit instanceof ShadowLayout) {
                        ShadowLayout unitView = (ShadowLayout) unit;

                        // indexes maps a child id to the id of the widget before it. That widget's
                        // zindex, or 0 when it is missing or not a ShadowLayout, becomes the
                        // child's zindex and its sort key.
                        int prevWidgetZIndex = 0;
                        if (indexes.containsKey(unitId)) {
                            String pid = (String) indexes.get(unitId);
                            Object unitObject = ((UnitManager) manager).getUnit(pid);
                            if (unitObject instanceof ShadowLayout) {
                                prevWidgetZIndex = ((ShadowLayout)(unitObject)).getZindex();
                            }
                        }

                        int index = -1;
                        Number zindex = prevWidgetZIndex;
                        if (isAnimatable()) {
                            if (zindex != null) {
                                unitView.zindex = zindex.intValue();
                            }
                            // The child goes before the first child whose zindex is larger:
                            // zindexes [0, 2, 5] with key 2 give index 2. If none is larger, index
                            // stays -1 and addView appends.
                            for (int i = 0, l = getChildCount(); i < l; i++) {
                                View containerChild = getChildAt(i);
                                if (containerChild instanceof ShadowLayout && (((ShadowLayout) containerChild).getZindex() > prevWidgetZIndex)) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        getContentView().addChildAt(unitView, index);
                    }
                }
            }
        }
    }


    /**
     * A gesture type creates the detector once, with this view handling both single and double
     * taps; any type, gesture or not, replaces the earlier listener of the same name.
     */
    @Override
    public void addEventListener(String type, TriggerEventCallback callback) {
        if (getGestureEvents().containsKey(type) && gestureDetector == null) {
            gestureDetector = new androidx.core.view.GestureDetectorCompat(getContext(), this);
            gestureDetector.setOnDoubleTapListener(this);
        }
        gestureListeners.put(type, callback);
    }

    /**
     * Drops the detector when no remaining listener has a gesture type, after which onTouchEvent
     * returns false for every touch.
     */
    @Override
    public void removeEventListener(String type) {
        HashMap<String, Boolean> events = getGestureEvents();

        gestureListeners.remove(type);

        boolean noMoreGestureListener = true;
        Iterator<String> iterator = gestureListeners.keySet().iterator();
        while (iterator.hasNext()) {
            if (events.containsKey(iterator.next())) {
                noMoreGestureListener = false;
                break;
            }
        }

        if (noMoreGestureListener) {
            gestureDetector = null;
        }
    }

    /**
     * Asks the script side to run notifyUnits for this proxy id; the manager must be a
     * UnitManager.
     */
    public final void notifyObservableUnits() {
        ((UnitManager) manager).evaluateScript(EventStringBuilder.build(new StringBuilder("window.core.triggerFunction('"), proxyId, "', 'notifyUnits')"), null);
    }

    /**
     * Replaces any earlier pending result and calls onShow, which resolves it at once unless
     * animationSuspended is set; in that case it stays pending until a later onShow or an unload.
     */
    @Override
    public final AsyncResult allocate(Priority mode) {
        updateMode = mode;
        pendingResult = new AsyncResult<>();
        onShow();
        return pendingResult;
    }

    /**
     * Grows the params by the margin only when there is one: 100x50 with (-10, -10, 10, 10)
     * becomes 120x70. The inherited setLayoutParams is called directly whether or not it grew.
     */
    public final void applyShadowPadding(FrameLayout.LayoutParams params, Rect bounds) {
        if (bounds != null && hasShadowBounds()) {
            params.width += bounds.width();
            params.height += bounds.height();
        }
        super.setLayoutParams(params);
    }

    public void setTransform(Map transformMap) {
        // A null or empty map clears the transform but keeps the current size, position and
        // rotation.
        if (transformMap == null || transformMap.size() == 0) {
            this.transform = null;
            return;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }

        // The field has to be set before the width and height getters run, because they read it.
        this.transform = transformMap;
        params.width = getTransformWidth();
        params.height = getTransformHeight();
        applyShadowPadding(params, shadowBounds);

        final float ratioX = getTransformRatioX();
        final float ratioY = getTransformRatioY();

        // With ratios of 1 the pivot term is 0, and setX/setY then add the margin: left 100 with
        // margin left -10 puts the view at x 90, so the content starts at 100.
        setX(((Number) transformMap.get("left")).intValue() - getPivotX() * (1.0f - ratioX));
        setY(((Number) transformMap.get("top")).intValue()  - getPivotY() * (1.0f - ratioY));
        setScaleX(ratioX);
        setScaleY(ratioY);

        // rotate may come as a number or a numeric string; when absent, the current rotation is
        // kept.
        Object rotateObject = transformMap.get("rotate");
        if (rotateObject instanceof String) {
            rotateObject = Float.valueOf((String) rotateObject);
        }

        if (rotateObject != null) {
            final float rotate = ((Number) rotateObject).floatValue();
            setRotation(rotate);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Frees the bitmaps' pixel memory and nulls the cache, which makes the next drawShadows
     * rebuild all of them.
     */
    public final void recycleShadowBitmaps() {
        if (shadowBitmaps != null) {
            for (Bitmap cb : shadowBitmaps) {
                cb.recycle();
            }
            shadowBitmaps = null;
        }
    }

    /**
     * A layout request may change the size, so the cached shadows are dropped first.
     */
    @Override
    public final void requestLayout() {
        recycleShadowBitmaps();
        super.requestLayout();
    }

    /**
     * Builds a shadow shaped like the drawn content instead of a rectangle; drawShadows uses it
     * when isShadowEnabled returns false.
     */
    public Bitmap renderShadowBitmap(Map<String, Object> shadow, int exactWidth, int exactHeight) {
        int shadowX = ((Number)shadow.get("x")).intValue();
        int shadowY = ((Number)shadow.get("y")).intValue();
        int blur =((Number)shadow.get("blur")).intValue();

        Bitmap shadowBitmap = Bitmap.createBitmap(exactWidth, exactHeight, Bitmap.Config.ARGB_8888);
        offscreenCanvas.setBitmap(shadowBitmap);
        // Draws background, clip and children through FrameLayout's dispatchDraw, bypassing this
        // class's override so shadows aren't drawn into their own source.
        drawBackground(offscreenCanvas);
        applyClip(offscreenCanvas);
        super.dispatchDraw(offscreenCanvas);

        // extractAlpha keeps only coverage, giving the content's silhouette. The canvas is then
        // cleared and the silhouette redrawn in the shadow color, blurred, and shifted by the
        // shadow offset less the negative margin.
        Bitmap shadowOnly = shadowBitmap.extractAlpha();
        offscreenCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        shadowPaint.setColor(shadowColor(shadow, false));
        shadowPaint.setMaskFilter(blur > 0 ? new BlurMaskFilter(blur * 1.0f, BlurMaskFilter.Blur.NORMAL) : null);
        offscreenCanvas.drawBitmap(shadowOnly, shadowX - shadowBounds.left, shadowY - shadowBounds.top, shadowPaint);

        shadowOnly.recycle();

        return shadowBitmap;
    }

    /**
     * Stores hidden but changes visibility only while visible is true; otherwise the view stays
     * GONE.
     */
    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
        if (!visible) return;
        setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public Boolean isAnimatable() { return true; }

    /**
     * Opacity 0 also turns off touch handling through getUserInteraction.
     */
    public void setOpacity(Number opacity) {
        setAlpha(opacity.floatValue());
        this.opacity = opacity;
    }

    /**
     * Null or empty input replaces markers with an empty map; otherwise entries merge in and keys
     * not in the input stay. Each value must be a Map.
     */
    public void setMarkers(Map<String, Object> markersData) {
        if (markersData == null || markersData.size() <= 0) {
            markers = new HashMap<>();
            return;
        }

        for (final String key : markersData.keySet()) {
            final Map markerData = (Map)(markersData.get(key));
            markers.put(key, markerData.get("data"));
        }
    }

    /**
     * Returns early when the value is unchanged; VISIBLE needs both the new value true and hidden
     * false.
     */
    public void setVisible(boolean newVisible) {
        if (this.visible == newVisible) return;
        setVisibility(newVisible && !hidden ? View.VISIBLE : View.GONE);
        this.visible = newVisible;
    }

    public void setAnchorPoint(ArrayList points) {
        this.anchorPoint = points;
    }

    public void setBlinded(boolean blinded) {
        this.blinded = blinded;
    }

    public void setDefaultLayerType(int type) {
        defaultLayerType = type;
    }

    public void setMuted(Boolean value) {
        muted = value;
    }

    public void setIncludeInLayout(boolean include) {
        includeInLayout = include;
    }

    public void setRadius(final ArrayList<Number> values) {
        // An empty list means four copies of defaultCornerRadius. null stores four zeros and
        // turns rounded corners off.
        final ArrayList<Number> copies = (values != null && values.size() == 0)
                ? new ArrayList<Number>(Arrays.asList(defaultCornerRadius, defaultCornerRadius, defaultCornerRadius, defaultCornerRadius))
                : values;
        cornerRadius = (copies != null) ? copies : new ArrayList<Number>(Arrays.asList(0, 0, 0, 0));
        // Any non-zero corner turns on clipping in clipToRoundedRect, so [0, 0, 8, 0] does. A
        // non-empty list must hold at least four values.
        hasRoundedCorners =
                (copies != null && copies.size() > 0)
                        && (copies.get(0).floatValue() != 0 || copies.get(1).floatValue() != 0
                        || copies.get(2).floatValue() != 0 || copies.get(3).floatValue() != 0);

        invalidate();
    }

    /**
     * Dropping the cache makes the next draw build a bitmap for each new shadow.
     */
    public void setShadow(ArrayList<Map<String, Object>> shadows) {
        this.shadows = shadows;
        recycleShadowBitmaps();
    }

    /**
     * The cached gradient is discarded, so the next draw builds one from the new map and current
     * size.
     */
    public void setBackground(Map background) {
        this.shader = null;
        this.background = background;
    }

    @Override
    public Map getData()  {
        return data;
    }

    /**
     * The flag changes at once. The clickable state is applied directly on the main thread and
     * posted to it from other threads. Turning interaction off also removes click and long-click
     * listeners, and turning it back on doesn't restore them.
     */
    public void setUserInteraction(final Boolean userInteraction) {
        this.userInteraction = userInteraction;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (userInteraction) {
                    setClickable(true);
                    setLongClickable(true);
                } else {
                    setOnClickListener(null);
                    setClickable(false);
                    setOnLongClickListener(null);
                    setLongClickable(false);
                }
            }
        };

        Thread thread = Thread.currentThread();
        if (thread == Looper.getMainLooper().getThread()) {
            r.run();
        }
        else {
            post(r);
        }
    }

    /**
     * A fully transparent view takes no touches, whatever the flag says.
     */
    public Boolean getUserInteraction() {
        return userInteraction && getAlpha() != 0;
    }

    public final Boolean hasShadowBounds() {
        return !shadowBounds.isEmpty();
    }

    public Map getTransform() {
        return transform;
    }

    public int getDefaultLayerType() {
        return defaultLayerType;
    }

    public boolean getVisible() {
        return visible;
    }

    @Override
    public boolean getHidden() {
        return hidden;
    }

    /**
     * True only when data maps "renderer" to Boolean true.
     */
    @Override
    public final Boolean isRendererEnabled() {
        return data != null && data.containsKey("renderer") && ((Boolean)(data.get("renderer")));
    }

    /**
     * Appends instead of replacing, so setting a property twice leaves both entries, in order.
     */
    @Override
    public final void setProxyProperty(final Object newValue, final String name) {
        if (rendererProperties == null) {
            rendererProperties = new ArrayList<>();
        }
        HashMap<String, Object> rendererProperty = new HashMap<String, Object>();
        rendererProperty.put("property", name);
        rendererProperty.put("value", newValue);
        rendererProperties.add(rendererProperty);
    }

    @Override
    public final boolean isRendered() {
        return readyToDraw;
    }

    /**
     * Callers pass the content position; adding the negative margin left moves the view so the
     * shadow area lies to the left of the content.
     */
    @Override
    public void setX(float x) {
        super.setX(hasShadowBounds() ? x + shadowBounds.left : x);
    }

    @Override
    public void setY(float y) {
        super.setY(hasShadowBounds() ? y + shadowBounds.top : y);
    }

    /**
     * Before measurement the framework pivot would be 0, so the anchor fraction times the
     * transform width is used instead: anchor 0.5 and width 100 give 50.
     */
    @Override
    public float getPivotX() {
        if (getWidth() != 0) return super.getPivotX();
        float transformWidth = getTransformWidth();
        return ((Number)(anchorPoint.get(0))).floatValue() * transformWidth;
    }

    @Override
    public float getPivotY() {
        if (getHeight() != 0) return super.getPivotY();
        float transformHeight = getTransformHeight();
        return ((Number)(anchorPoint.get(1))).floatValue() * transformHeight;
    }

    public Rect getShadowBounds() {
        return shadowBounds;
    }

    public void drawBackground(Canvas canvas) {
        if (background == null) return;

        // The shader is cleared first because this paint is shared with the gradient branch.
        if (background.containsKey("solid")) {
            fillPaint.setShader(null);
            fillPaint.setColor(solidColorOf(background));
            // Adding the margin back onto the content width gives the full view width when there
            // is no clip, for example 100 + 20 = 120.
            float exactWidth = getCurrentWidth() + shadowBounds.width();
            float exactHeight = getCurrentHeight() + shadowBounds.height();
            canvas.drawPath(roundRectPath(null, new RectF(0, 0, exactWidth, exactHeight), cornerRadius.get(0).floatValue(), cornerRadius.get(1).floatValue(), cornerRadius.get(2).floatValue(), cornerRadius.get(3).floatValue()), fillPaint);
        } else if (background.containsKey("linear") || background.containsKey("radial")) {
            int exactWidth = getCurrentWidth() + shadowBounds.width();
            int exactHeight = getCurrentHeight() + shadowBounds.height();
            // A cached shader is returned as it is, so only the first draw after setBackground
            // fixes the gradient's size.
            Shader gradient = createGradientShader(background, exactWidth, exactHeight);
            if (gradient != null) {
                fillPaint.setShader(gradient);
                canvas.drawPath(roundRectPath(null, new RectF(0, 0, exactWidth, exactHeight), cornerRadius.get(0).floatValue(), cornerRadius.get(1).floatValue(), cornerRadius.get(2).floatValue(), cornerRadius.get(3).floatValue()), fillPaint);
            }
        }
    }

    /**
     * The two clips intersect; with an empty clipRect, only the rounded corners clip.
     */
    public void applyClip(Canvas canvas) {
        if (!clipRect.isEmpty()) {
            canvas.clipRect(clipRect);
        }
        clipToRoundedRect(canvas);
    }

    /**
     * The first call after setBackground builds the shader and caches it; later calls return it,
     * whatever info, w and h they pass.
     */
    public final Shader createGradientShader(Map info, int w, int h) {
        if (shader != null) return shader;

        if (info == null) return null;

        if (info.containsKey("linear")) {
            Map linearInfo = (Map)(info.get("linear"));

            // The entries feed gradientStops, and angle is in degrees.
            ArrayList stops = gradientStops((ArrayList)(linearInfo.get("entries")));

            double angle = ((Number)(linearInfo.get("angle"))).doubleValue();

            // Angle 0 degrees means that the gradient starts from the top of the rectangle,
            // shift it so that it starts from the left
            angle = angle + 90.0;

            // Brings the shifted angle into [0, 360): an input of -120 becomes -30, then 330.
            double computed_angle = angle % 360;

            if (computed_angle < 0) {
                computed_angle += 360;
            }

            // Offset of the angle inside its 45 degree sector
            final double rads = 0.017453292519943295 * (computed_angle % 45);

            // cos holds the reciprocal of the cosine, so tan is the tangent of the sector offset,
            // from 0 up to just under 1.
            final double cos = 1.0 / java.lang.Math.cos(rads);
            final double tan = java.lang.Math.sin(rads) * cos;

            // Direction of the gradient, each component in [-1, 1]
            double dx;
            double dy;

            // The four 45 degree sectors of each half-turn walk the direction around the edge of a
            // square, with one coordinate at ±1 in each sector.
            if (computed_angle % 180 < 45) {
                dx = tan;
                dy = 1;
            } else if (computed_angle % 180 < 90) {
                dx = 1;
                dy = 1 - tan;
            } else if (computed_angle % 180 < 135) {
                dx = 1;
                dy = -tan;
            } else if (computed_angle % 180 < 180) {
                dx = 1 - tan;
                dy = -1;
            } else {
                dx = 0;
                dy = 0;
            }

            // The second half-turn uses these values directly, and the first mirrors them through
            // the center.
            if (computed_angle < 180) {
                dx = -dx;
                dy = -dy;
            }

            // Invert Y
            dy = -dy;

            // Delta to [0, 1]
            double x1 = (dx + 1.0) / 2.0 * w;
            double y1 = (dy + 1.0) / 2.0 * h;
            double x2 = (-dx + 1.0) / 2.0 * w;
            double y2 = (-dy + 1.0) / 2.0 * h;

            final HashMap<String, Double> linearDetail = new HashMap<>();
            linearDetail.put("x1", Double.valueOf(x1));
            linearDetail.put("y1", Double.valueOf(y1));
            linearDetail.put("x2", Double.valueOf(x2));
            linearDetail.put("y2", Double.valueOf(y2));

            // For angle 0: shifted to 90, offset 0, third sector (1, 0), mirrored to (-1, 0), so
            // the gradient runs from (0, h/2) to (w, h/2). For angle 90, it runs from (w/2, 0) to
            // (w/2, h).
            shader = new LinearGradient(
                ((Number)(linearDetail.get("x1"))).floatValue(),
                ((Number)(linearDetail.get("y1"))).floatValue(),
                ((Number)(linearDetail.get("x2"))).floatValue(),
                ((Number)(linearDetail.get("y2"))).floatValue(),
                (int[])(stops.get(0)),
                (float[])(stops.get(1)),
                Shader.TileMode.CLAMP);

        } else if (info.containsKey("radial")) {
            Map radialInfo = (Map)(info.get("radial"));
            ArrayList stops = gradientStops((ArrayList)(radialInfo.get("entries")));

            // size is a diameter
            float radius = (float)(((Number)(radialInfo.get("size"))).doubleValue() / 2.0) * Math.min(w, h);

            // size is a fraction of the shorter side, and startX and startY are fractions of width
            // and height: size 1 on 200x100 gives radius 50, and 0.5, 0.5 puts the center at (100,
            // 50).
            shader = new RadialGradient(
                (float)(((Number)(radialInfo.get("startX"))).doubleValue() * w),
                (float)(h) * (float)(((Number)(radialInfo.get("startY"))).doubleValue()),
                radius,
                (int[])(stops.get(0)),
                (float[])(stops.get(1)),
                Shader.TileMode.CLAMP);

        }

        // With neither key present, the cached shader is returned, which is null after
        // setBackground.
        return shader;
    }

    /**
     * Uses the same rectangle and radii as drawBackground, so the fill and the clipped children
     * share their corners.
     */
    public void clipToRoundedRect(Canvas canvas) {
        if (!hasRoundedCorners) return;
        int exactWidth = getCurrentWidth() + shadowBounds.width();
        int exactHeight = getCurrentHeight() + shadowBounds.height();
        canvas.clipPath(roundRectPath(null, new RectF(0, 0, exactWidth, exactHeight), cornerRadius.get(0).floatValue(), cornerRadius.get(1).floatValue(), cornerRadius.get(2).floatValue(), cornerRadius.get(3).floatValue()));
    }

    /**
     * Left and top stay 0 and the other edge is kept; the rect stays empty, and so counts as no
     * clip, until both sides are positive. setClipWidth(80) alone gives (0, 0, 80, 0).
     */
    public void setClipWidth(float w) {
        clipRect.set(0, 0, (int)w, clipRect.bottom);
    }

    public void setClipHeight(float h) {
        clipRect.set(0, 0, clipRect.right, (int)h);
    }

    /**
     * The transform animations check this list for "shadows" when deciding whether to recycle
     * shadow bitmaps.
     */
    @Override
    public final void setAnimatedProperties(ArrayList effects) {
        this.disabledEffects = effects;
    }

    public void setProxy(Boolean willBeProxy) {
        proxy = willBeProxy;
    }

    /**
     * Proxy id to template id, for the items a list unit holds.
     */
    public void addProxyMapping(HashMap mapping) {
        proxyMapping.putAll(mapping);
    }

    /**
     * Removes by key only; the values in the argument aren't compared.
     */
    public void removeProxyMapping(HashMap mapping) {
        proxyMapping.keySet().removeAll(mapping.keySet());
    }

    @Override
    public void setObservableUnits(Map units) {
        observableUnits = units;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Shadows are drawn first, before the translation and any clip, so they sit beneath and
        // around the content.
        if (hasShadowBounds()) {
            drawShadows(canvas);
            // Moves the origin onto the content; the extra |left| * (1 - scale) term grows as
            // scale shrinks, so margin left -10 at scaleX 0.5 shifts by 15.
            canvas.translate(
                    Math.abs(shadowBounds.left) + Math.abs(shadowBounds.left) * (1.0f - getScaleX()),
                    Math.abs(shadowBounds.top) + Math.abs(shadowBounds.top) * (1.0f - getScaleY()));
        }

        // Background first, then the clip, then the children, so clipRect limits the children but
        // not the fill.
        drawBackground(canvas);
        applyClip(canvas);
        super.dispatchDraw(canvas);

        hasShadowBounds();
    }

    /**
     * True here, so drawShadows draws rounded-rectangle shadows; an override returning false uses
     * renderShadowBitmap's content silhouettes instead.
     */
    public Boolean isShadowEnabled() { return true; }

    public void drawShadows(Canvas canvas) {
        final int exactWidth = getCurrentWidth() + shadowBounds.width();
        final int exactHeight = getCurrentHeight() + shadowBounds.height();
        // Nothing is drawn for a zero size or an empty shadow list.
        if (exactWidth == 0 || exactHeight == 0) return;
        if (shadows == null || shadows.size() <= 0) return;

        // A null cache means every bitmap is rebuilt on this pass; otherwise only missing or
        // recycled ones are.
        boolean needBuild = shadowBitmaps == null;

        if (shadowBitmaps == null) {
            shadowBitmaps = new ArrayList<>();
        }

        for (int i = 0; i < shadows.size(); i++) {
            final Map<String, Object> shadow = shadows.get(i);

            Bitmap shadowBitmap = null;

            if (shadowBitmaps.size() > i) {
                shadowBitmap = shadowBitmaps.get(i);
            }

            if ((!(needBuild)) && (shadowBitmap != null) && (!shadowBitmap.isRecycled())) {
                ;
            } else if (isShadowEnabled()) {
                final int shadowX = ((Number) shadow.get("x")).intValue();
                final int shadowY = ((Number) shadow.get("y")).intValue();
                final int blur = ((Number) shadow.get("blur")).intValue();
                final int spread = ((Number) shadow.get("spread")).intValue();

                // The bitmap adds the margin again on top of the full size: 120x70 with a 20
                // margin gives 140x90, drawn at the canvas origin.
                shadowBitmap = Bitmap.createBitmap(exactWidth + shadowBounds.width(), exactHeight + shadowBounds.height(), Bitmap.Config.ARGB_8888);

                offscreenCanvas.setBitmap(shadowBitmap);
                shadowPaint.setColor(shadowColor(shadow, false));
                shadowPaint.setMaskFilter(blur > 0 ? new BlurMaskFilter(blur * 1.0f, BlurMaskFilter.Blur.NORMAL) : null);

                // The shadow rectangle starts at the offset less the negative margin, widened by
                // spread on each side: x 4, spread 2 and left -10 start it at 12.
                final float shadowRectX = shadowX - shadowBounds.left - spread;
                final float shadowRectY = shadowY - shadowBounds.top - spread;
                final float topLeftRadius = cornerRadius.get(0).floatValue();
                final float topRightRadius = cornerRadius.get(1).floatValue();
                final float bottomRightRadius = cornerRadius.get(2).floatValue();
                final float bottomLeftRadius = cornerRadius.get(3).floatValue();

                // DIFFERENCE cuts the content's rounded rectangle out of the clip, so the shadow
                // shows only outside it, even under a transparent fill.
                offscreenCanvas.save();
                offscreenCanvas.clipPath(roundRectPath(null,
                        new RectF(1.0f * Math.abs(shadowBounds.left),
                                1.0f * Math.abs(shadowBounds.top),
                                1.0f * Math.abs(shadowBounds.left) + exactWidth,
                                1.0f * Math.abs(shadowBounds.top) + exactHeight),
                        topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius), Region.Op.DIFFERENCE);
                offscreenCanvas.drawPath(roundRectPath(null,
                        new RectF(shadowRectX, shadowRectY,
                                shadowRectX + exactWidth + spread * 2,
                                shadowRectY + exactHeight + spread * 2),
                        topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius), shadowPaint);
                offscreenCanvas.restore();
            }
            else {
                shadowBitmap = renderShadowBitmap(shadow, exactWidth, exactHeight);
            }

            // Stored by index so later frames can reuse it.
            if (shadowBitmaps.size() > i) {
                shadowBitmaps.set(i, shadowBitmap);
            } else {
                shadowBitmaps.add(shadowBitmap);
            }

            if (shadowBitmap != null) {
                // Drawn with alpha 255 because the shadow's alpha is already in the bitmap's
                // pixels; the paint alpha would otherwise fade it a second time.
                shadowPaint.setColor(shadowColor(shadow, true));
                if (!shadowBitmap.isRecycled()) {
                    canvas.drawBitmap(shadowBitmap, 0, 0, shadowPaint);
                }
            }
        }
    }

    @Override
    public ArrayList<HashMap<String, Object>> getRendererProperties() {
        return rendererProperties;
    }

    /**
     * Both overloads also store the radius as the default used for later empty lists.
     */
    public void setCornerRadius(Integer radius) {
        defaultCornerRadius = radius;
        this.setRadius(new ArrayList<Number>(Arrays.asList(radius, radius, radius, radius)));
    }

    public void setCornerRadius(int radius) {
        defaultCornerRadius = radius;
        this.setRadius(new ArrayList<Number>(Arrays.asList(radius, radius, radius, radius)));
    }

    /**
     * The start alpha is captured when the track is built. Each frame sets alpha only, so 1 to 0
     * at progress 0.25 gives 0.75; the end action calls setOpacity so the opacity field holds the
     * final value.
     */
    public AnimationTrack createOpacityAnimation(Number newOpacity) {
        final float startOpacity = getAlpha();
        final float endOpacity = newOpacity.floatValue();

        AnimationTrack self = new AnimationTrack(this, "animateOpacity");
        self.done = true;
        self.endActions.add(new Runnable() {
            @Override
            public void run() {
                setOpacity(endOpacity);
            }
        });

        self.updaters.add(new AnimationTrack.Updater() {
            @Override
            public boolean update(float currentValue) {
                setAlpha(startOpacity + currentValue * (endOpacity - startOpacity));
                return false;
            }
        });

        return self;
    }

    // True when neither fill is a gradient
    public static boolean isSolidOrEmpty(Map transform, Map matchTransform) {
        // Null and empty maps count as solid here.
        return
                (
                   ((transform == null) || (transform.isEmpty()) || transform.containsKey("solid"))
                && ((matchTransform == null) || (matchTransform.isEmpty()) || matchTransform.containsKey("solid"))
                );
    }

    /**
     * startRadius is the list current at build time; setRadius installs a new list on each frame,
     * so the start values stay fixed. Values are truncated to int, then blended as floats, so 0 to
     * 10 at 0.5 gives 5.0. Each frame returns true.
     */
    public final AnimationTrack createCornerRadiusAnimation(ArrayList<Number> newRadius) {
        if (newRadius != null && newRadius.size() == 0) {
            newRadius = new ArrayList<Number>(Arrays.asList(defaultCornerRadius, defaultCornerRadius, defaultCornerRadius, defaultCornerRadius));
        }
        final ArrayList<Number> endRadius = newRadius;
        final ArrayList<Number> startRadius = cornerRadius;
        final AnimationTrack self = new AnimationTrack(this, "animateCornerRadius");
        self.updaters.add(new AnimationTrack.Updater() {
            @Override
            public boolean update(float currentValue) {
                setRadius(new ArrayList<>(Arrays.asList(
                        startRadius.get(0).intValue() + (endRadius.get(0).intValue() - startRadius.get(0).intValue()) * currentValue,
                        startRadius.get(1).intValue() + (endRadius.get(1).intValue() - startRadius.get(1).intValue()) * currentValue,
                        startRadius.get(2).intValue() + (endRadius.get(2).intValue() - startRadius.get(2).intValue()) * currentValue,
                        startRadius.get(3).intValue() + (endRadius.get(3).intValue() - startRadius.get(3).intValue()) * currentValue)));
                return true;
            }
        });

        return self;
    }

    public final AnimationTrack createScaleAnimation(final Map newTransform) {
        final float startScaleX = getScaleX();
        // Target size over current laid-out size: width 200 to 100 gives 0.5, and a missing key
        // keeps the current scale. A zero current width makes this infinite for a positive target.
        float endScaleX = (newTransform.get("width") != null) ? (((Number)(newTransform.get("width"))).floatValue() / (getWidth() - 0.0f)) : startScaleX;
        final float startScaleY = getScaleY();
        float endScaleY = (newTransform.get("height") != null) ? (((Number)(newTransform.get("height"))).floatValue() / (getHeight() - 0.0f)) : startScaleY;
        final float startX = (Interpolator.interpolate(1, startScaleX, getPivotX(), getX() - shadowBounds.left));
        final float endX = ((Number)(newTransform.get("left"))).floatValue();
        final float startY = (Interpolator.interpolate(1, startScaleY, getPivotY(), getY() - shadowBounds.top));
        final float endY = ((Number)(newTransform.get("top"))).floatValue();

        float startRotate = getRotation();
        Object rotateObject = newTransform.get("rotate");
        if (rotateObject instanceof String) {
            rotateObject = Float.valueOf((String) rotateObject);
        }
        final float endRotate = rotateObject != null ? ((Number) rotateObject).floatValue() : startRotate;

        // Read once when the track is built; later changes to disabledEffects don't affect it.
        final boolean shadowsEnabled = !disabledEffects.contains("shadows");

        AnimationTrack self = new AnimationTrack(this, "getScaleAnimateTransform");
        self.done = true;
        self.updaters.add(new AnimationTrack.Updater() {
            @Override
            public boolean update(float currentValue) {
                float realX = Interpolator.interpolate(endX, startX, currentValue, startX);
                float realY = Interpolator.interpolate(endY, startY, currentValue, startY);
                float realScaleX= Interpolator.interpolate(endScaleX, startScaleX, currentValue, startScaleX);
                float realScaleY = Interpolator.interpolate(endScaleY, startScaleY, currentValue, startScaleY);

                // An infinite value is reported and the frame skipped, leaving the view where the
                // last good frame put it.
                if (Float.isInfinite(realX) || Float.isInfinite(realY) || Float.isInfinite(realScaleX) || Float.isInfinite(realScaleY)) {
                    ErrorReporter.report();
                    return false;
                }

                // Subtracting pivot * (1 - scale) cancels the shift that scaling about the pivot
                // causes, so the scaled left edge lands on realX: pivot 100 at scale 0.5 gives
                // setX(realX - 50).
                setX(realX -  getPivotX() * (1.0f - realScaleX));
                setY(realY -  getPivotY() * (1.0f - realScaleY));
                setScaleX(realScaleX);
                setScaleY(realScaleY);
                setRotation(startRotate + currentValue * (endRotate - startRotate));

                // Shadows are sized from the view, so each frame drops the cache.
                if (shadowsEnabled) {
                    recycleShadowBitmaps();
                }
                return false;
            }
        });
        // The transform is replaced only at the end; during the animation, the size getters still
        // return the old values.
        self.endActions.add(new Runnable() {
            @Override
            public void run() {
                transform = newTransform;
            }
        });

        return self;
    }

    public final AnimationTrack createClipRectAnimation(final Map newTransform) {
        // getX and getY include the margin offset that setX and setY add, so it is removed here to
        // get positions in the caller's frame.
        final float startX = getX() - shadowBounds.left;
        final float endX = ((Number)(newTransform.get("left"))).floatValue();
        final float startY = getY() - shadowBounds.top;
        final float endY = ((Number)(newTransform.get("top"))).floatValue();

        final int firstResult = getCurrentWidth();
        final float startW =  firstResult + shadowBounds.width();
        final Object secondResult = newTransform.get("width");
        // startW is the current content width plus the margin; a missing target keeps it, and the
        // same holds for height.
        final float endW = (secondResult != null) ? ((Number)(secondResult)).floatValue() + shadowBounds.width() : startW;
        final int thirdResult = getCurrentHeight();
        final float startH = thirdResult + shadowBounds.height();
        final Object fourthResult = newTransform.get("height");
        final float endH = (fourthResult != null) ? ((Number)(fourthResult)).floatValue() + shadowBounds.height() : startH;

        float startRotate = getRotation();
        Object rotateObject = newTransform.get("rotate");
        if (rotateObject instanceof String) {
            rotateObject = Float.valueOf((String) rotateObject);
        }
        final float endRotate = (rotateObject != null) ? ((Number) rotateObject).floatValue() : startRotate;

        final boolean shadowsEnabled = !disabledEffects.contains("shadows");

        AnimationTrack transaction = new AnimationTrack(this, "getClipRectAnimateTransform");

        transaction.done = true;
        // Both tasks share this LayoutParams object: SizeGrowTask enlarges it at the start so the
        // growing clip has room, and SizeRestoreTask sets the final size at the end. The view must
        // already have FrameLayout params.
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        transaction.startActions.add(new SizeGrowTask(params, this, this, secondResult, fourthResult, newTransform));
        transaction.endActions.add(new SizeRestoreTask(params, this, this, secondResult, fourthResult, newTransform));

        // Only a size change makes frames recycle shadows and return true.
        final Boolean changed = startW != endW || startH != endH;

        transaction.updaters.add(new AnimationTrack.Updater() {
            @Override
            public boolean update(float currentValue) {
                setX(startX + currentValue * (endX - startX));
                setY(startY + currentValue * (endY - startY));
                setRotation(startRotate + currentValue * (endRotate - startRotate));
                // Both sizes include the shadow margin, so the clip rect takes them as they are;
                // ShapeView's setClipWidth and setClipHeight would add the margin once more.
                clipRect.set(0, 0, (int) (startW + currentValue * (endW - startW)), (int) (startH + currentValue * (endH - startH)));
                if (shadowsEnabled && changed) recycleShadowBitmaps();
                return changed;
            }
        });

        return transaction;
    }

    /**
     * A view that isn't laid out and has no size gets the transform applied at once, and null is
     * returned; callers must handle null.
     */
    public AnimationTrack createTransformAnimation(Map transform) {
        if (isLaidOut() || (getWidth() != 0 || getHeight() != 0)) {
            return createScaleAnimation(transform);
        }

        setTransform(transform);
        return null;
    }
}
