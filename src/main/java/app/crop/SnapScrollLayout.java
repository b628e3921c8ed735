/*
 * Wraps its content in a vertical scroll view, a horizontal one, or both nested, and keeps the
 * scroll position in offsetX and offsetY. Scroll callbacks flow through onScrollViewChanged into
 * dispatchMarkers and triggerMarkerIfReached, which run a MARKER script event and publish marker
 * progress. Each callback then loads or unloads children against a rectangle around the offset and
 * publishes the x and y positions as percentages of the scrollable range. setPropertyValue runs
 * the other way, turning an incoming percentage or marker progress back into a pixel scroll. The
 * static savedOffsets map, keyed by proxyId, carries offsets from clear to a later bind. When
 * constructed off the main thread the view tree is built later, so the view fields stay null until
 * that posted task runs.
 */
package app.crop;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import app.animation.AnimationController;
import app.animation.AnimationTrack;
import app.device.DeviceInfo;
import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.TriggerEventCallback;
import com.dratazo.sdk.core.ui.manager.UnitManager;
import reporting.ErrorReporter;
import element.Element;
import element.Priority;
import action.ActionResult;
import task.FailureCallback;
import task.ResultCallback;
import task.ChainedTask;
import task.TaskChains;
import scrollview.ObservableHorizontalScrollView;
import scrollview.ObservableScrollView;
import scrollview.ScrollViewListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * FrameView for horizontal and/or vertical scrolling with snap markers and support for lazy loading hidden views
 */

public final class SnapScrollLayout extends StackLayerView implements ScrollViewListener {
    /**
     * Stays null when the constructor flags include the value 1; horizontalView likewise stays
     * null for the value 2.
     */
    public ObservableScrollView verticalView                 = null;
    public ObservableHorizontalScrollView   horizontalView   = null;
    /**
     * Innermost view that holds the scrolled children; the addView override forwards every child
     * here.
     */
    public BoundedGestureView contentLayout = null;

    /**
     * Id of the marker that fired most recently, used to avoid firing the marker at the current
     * position twice; unload and onDetach clear it.
     */
    public String  lastMarkerId    =   null;

    public boolean autoSnap = true;
    /**
     * When true, scroll callbacks call sendSynchronizationStatus with checkForModifiedChildren set
     * to false.
     */
    public boolean scrollLocked = false;
    /**
     * Holds [width, height] in pixels. getVisibleRect and setPropertyValue read both entries, so
     * it must be set before either runs.
     */
    public ArrayList<Number>    contentSize =    null;
    /**
     * Last known scroll position in pixels. Scroll callbacks compare it with the new position
     * before overwriting it.
     */
    public int offsetY = 0;
    public int offsetX = 0;
    /**
     * Set by findSnapPosition when it finds a marker on that axis; snapTo then uses a fixed 200 ms
     * animation instead of a distance-based one.
     */
    public boolean snappedX = false;
    public boolean snappedY = false;
    public ChildrenView worldView = null;
    /**
     * Each entry is [id, [x, y]]. setMarkers rebuilds all three lists: xMarkers sorted by x,
     * yMarkers by y, and sortedMarkers by x then y.
     */
    public ArrayList xMarkers = new ArrayList();
    public ArrayList yMarkers = new ArrayList();
    public ArrayList sortedMarkers = new ArrayList();
    /**
     * Maps "x" and "y" to lists whose entries hold, at element 1, a map with a "data" list of [x,
     * y]. A null value turns snapTo into a no-op.
     */
    public Map snapMarkers = null;
    /**
     * Scale factor for the visible rectangle when there is no memory warning. It is raised to 4
     * when DeviceInfo.isArtRuntime() returns true.
     */
    public int memoryThreshold = 1;
    /**
     * In onShow's failure path, any count above memoryThreshold lowers the update priority from
     * IMMEDIATE to NORMAL.
     */
    public int memoryWarnings = 0;

    /**
     * Shared by every instance and keyed by proxyId. bind either restores an entry or seeds it
     * with [0, 0], and clear writes the current offsets back into it.
     */
    public static HashMap<String,ArrayList> savedOffsets = new HashMap<String, ArrayList>();
    /**
     * Bit value 1 in flags omits the vertical scroll view and bit value 2 omits the horizontal
     * one. For example, flags 0 nests vertical > horizontal > content, and flags 1 gives
     * horizontal > content.
     */
    public SnapScrollLayout (Context context, final int flags) {
        super(context);
        if (DeviceInfo.isArtRuntime()) memoryThreshold = 4;
        // Builds and attaches the view tree. It touches views, so it must run on the UI thread.
        Runnable initialize = new Runnable() {

            @Override
            public void run() {

                if ( (flags & 1) == 0 ) {
                    verticalView = new ObservableScrollView(getContext());
                }
                if ( (flags & 2) == 0 ) {
                    horizontalView = new ObservableHorizontalScrollView(getContext());
                }
                // Turns off the overscroll glow, routes scroll callbacks to this layout, and uses
                // fill-viewport so the content is at least as large as the viewport.
                if ( verticalView != null ) {
                    verticalView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                    verticalView.setScrollBarSize(3);
                    verticalView.setScrollViewListener((ScrollViewListener) SnapScrollLayout.this);
                    verticalView.setFillViewport(true);
                    verticalView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                }
                if ( horizontalView != null ) {
                    horizontalView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                    horizontalView.setScrollBarSize(3);
                    horizontalView.setScrollViewListener((ScrollViewListener) SnapScrollLayout.this);
                    horizontalView.setFillViewport(true);
                    horizontalView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                }
                contentLayout = new BoundedGestureView(context);
                // Uses super.addView because this class's addView override would put the scroll
                // view inside contentLayout instead of inside this layout.
                if ( verticalView != null ) {
                    SnapScrollLayout.super.addView(verticalView, -1);
                } else {
                    SnapScrollLayout.super.addView(horizontalView, -1);
                }
                // With both axes present, the horizontal view sits inside the vertical one, so a
                // single content layout scrolls both ways.
                if ( horizontalView != null) {
                    if ( verticalView != null ) {
                        verticalView.addView(horizontalView);
                    }
                    horizontalView.addView(contentLayout);
                } else {
                    verticalView.addView(contentLayout);
                }
            }
        };
        // When called from a background thread, the tree is built later on the UI thread. Until
        // then, contentLayout and the scroll views are null.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            initialize.run();
        } else {
            this.post(initialize);
        }
    }

    /**
     * Publishes each offset as a percentage of that axis's scrollable range and returns true if
     * either propagateValue call returned true. An axis whose content does not exceed the view is
     * skipped. Example: content 1000, view 400, offsetX 300 gives 300*100/600 = 50.
     */
    @Override
    public final boolean sendSynchronizationStatus(boolean checkForModifiedChildren, boolean sync) {
        if (contentSize != null && contentSize.size() > 0) {
            int contentSizeX = contentSize.get(0).intValue();
            int contentSizeY = contentSize.get(1).intValue();
            int viewSizeX = this.getWidth();
            int viewSizeY = this.getHeight();
            boolean synced = false;
            // offsetX * 100 is computed in int before the float cast, so a very large offset could
            // overflow.
            if (contentSizeX - viewSizeX > 0 && getSyncable().propagateValue("x", (float) (offsetX * 100) / (float) (contentSizeX - viewSizeX), checkForModifiedChildren, sync)) {
                synced = true;
            }
            if (contentSizeY - viewSizeY > 0 && getSyncable().propagateValue("y", (float) (offsetY * 100) / (float) (contentSizeY - viewSizeY), checkForModifiedChildren, sync)) {
                synced = true;
            }

            return synced;
        }
        return false;
    }

    /**
     * Returns a track that moves each existing scroll view linearly from its scroll position at
     * build time to the absolute target in offsetBy, as [x, y]. Example: start 100, target 300,
     * progress 0.5 scrolls to 200. An axis without a scroll view is not touched.
     */
    public final AnimationTrack buildOffsetAnimation(final ArrayList offsetBy) {
        View horizontal = this.horizontalView;
        final boolean animateX = horizontal != null;
        final int startX;
        final int endX;
        if (animateX) {
            startX = horizontal.getScrollX();
            endX = ((Number) offsetBy.get(0)).intValue();
        } else {
            startX = 0;
            endX = 0;
        }
        View vertical = this.verticalView;
        final boolean animateY = vertical != null;
        final int startY;
        final int endY;
        if (animateY) {
            startY = vertical.getScrollY();
            endY = ((Number) offsetBy.get(1)).intValue();
        } else {
            startY = 0;
            endY = 0;
        }
        AnimationTrack track = new AnimationTrack(this, "animateDefaultContentOffset");
        track.updaters.add(new AnimationTrack.Updater() {
            @Override
            public boolean update(float progress) {
                if (animateY) {
                    verticalView.setScrollY((int) ((endY - startY) * progress + startY));
                }
                if (animateX) {
                    horizontalView.setScrollX((int) (progress * (endX - startX) + startX));
                }
                return false;
            }
        });
        return track;
    }

    /**
     * ShadowLayout elements count as in view when their bounding box overlaps or lies inside
     * bounds. Any other element counts as in view whenever it is not hidden, wherever it sits.
     */
    public static boolean isInView(Element v, Rect bounds) {
        boolean result = false;
        if (v instanceof ShadowLayout) {
            ShadowLayout gv = (ShadowLayout) v;
            Rect cBounds = gv.getBoundingBox();
            result = Rect.intersects(bounds, cBounds) || bounds.contains(cBounds);

        } else {
            result = v.getHidden() == false;

        }
        return result;
    }

    /**
     * Clearing lastMarkerId lets the marker at the current position fire again after a reload.
     */
    @Override
    public final void unload() {
        super.unload();
        lastMarkerId = null;
    }

    @Override
    public final void updateProperties(Map markers) {
        super.updateProperties(markers);
        int contentChildCount = contentLayout.getChildCount();
        for (int i = 0; i < contentChildCount; i++) {
            View child = contentLayout.getChildAt(i);
            if (child instanceof MeasuredMapView) {
                ((MeasuredMapView) child).refresh();
            }
        }
        applyDefaultOffset();
        // find marker needed and dispatch markers.
        int xMarkerCount = xMarkers.size();
        for (int i = 0; i < xMarkerCount; i++) {
            float progressIncrement = 0.0f;
            if (xMarkerCount > 1) {
                // Integer division turns the index into a percentage of the list. With 3 markers,
                // i = 1 gives 50; with 4 markers, i = 1 gives 33, not 33.3.
                progressIncrement = i * 100 / (xMarkerCount - 1);
            }
            ArrayList marker = (ArrayList) xMarkers.get(i);
            if (!marker.get(0).equals(this.lastMarkerId)) {
                int w = ((Number) ( ( ArrayList) marker.get(1)).get(0)).intValue();
                int h = ((Number) ( ( ArrayList) marker.get(1)).get(1)).intValue();
                // The loop does not stop after a match, so a second marker at the same point also
                // fires, and lastMarkerId ends on the later one.
                if ((offsetX == w) && (offsetY == h)) {
                    // Backslashes are doubled before quotes are escaped, so the backslashes added
                    // for quotes are not doubled again and the id stays inside the single-quoted
                    // string.
                    String evtScript = "window.core.triggerEvent('" + this.proxyId + "', 'MARKER', ['" + ((String) marker.get(0)).replace("\\", "\\\\").replace("'", "\\'") + "'])";
                    ((UnitManager) this.manager).evaluateScript(evtScript, null);
                    this.getSyncable().propagateValue("markers", progressIncrement, true, false);
                    this.lastMarkerId = (String) marker.get(0);
                    this.sendSynchronizationStatus(true, false);
                }
            }
        }

    }


    @Override
    public final ActionResult bind(RenderManager manager, String proxyId, Map deserialized) {
        super.bind(manager, proxyId, deserialized);

        // contentLayout is used without a null check, so bind must run after the constructor's
        // view tree exists.
        contentLayout.bind(manager, proxyId, deserialized);

        // Reuses offsets that clear saved for this proxyId. Otherwise it seeds a [0, 0] entry for
        // clear to fill later.
        if (savedOffsets.get(proxyId) != null) {
            this.offsetX = ((Number) savedOffsets.get(proxyId).get(0)).intValue();
            this.offsetY = ((Number) savedOffsets.get(proxyId).get(1)).intValue();
        } else {
            ArrayList boundOffsets = new ArrayList();
            boundOffsets.add(Integer.valueOf(0));
            boundOffsets.add(Integer.valueOf(0));
            savedOffsets.put(proxyId, boundOffsets);
        }
        if (deserialized.get("contentSize") != null) {
            this.setContentSize((ArrayList) deserialized.get("contentSize"));
        }
        // worldView stays at its old value when the world view is missing or not a ChildrenView. A
        // null worldView counts as a memory warning.
        Element world = this.getWorldView();
        if (world != null && world instanceof ChildrenView) {
            this.worldView = (ChildrenView) world;
        }
        return null;
    }

    @Override
    public final void removeEventListener(String name) {
        // Before the constructor's task runs, the call is dropped.
        if (contentLayout != null) {
            contentLayout.removeEventListener(name);
        }
    }

    /**
     * Area around the current offset, widened by the given factor and clipped to the content size.
     */
    public final Rect getVisibleRect(int scale) {
        // Example: offset 300, width 400, scale 3 gives extra 2, so left = 300 - 400 = -100 and
        // width 1200. x then clamps to 0 and, with content 1000, the width clips to 1000, giving
        // 0..1000.
        float left = offsetX;
        float top = offsetY;
        float width = getCurrentWidth();
        float height = getCurrentHeight();
        // A scale of 1 or less keeps the rectangle at the current view size.
        if (scale > 1) {
            float extra = scale - 1;
            left -= width * extra / 2.0F;
            top -= extra * height / 2.0F;
            width *= (float) scale;
            height *= (float) scale;
        }
        float x = Math.max(left, 0.0F);
        float y = Math.max(top, 0.0F);
        float clippedWidth = Math.min(width, contentSize.get(0).intValue());
        float clippedHeight = Math.min(height, contentSize.get(1).intValue());
        int startX = (int) x;
        int startY = (int) y;
        int endX = (int) (clippedWidth + x);
        int endY = (int) (clippedHeight + y);
        // The min/max pairs keep left <= right and top <= bottom, as Rect expects.
        return new Rect(Math.min(startX, endX), Math.min(startY, endY), Math.max(startX, endX), Math.max(startY, endY));
    }

    public final void applyDefaultOffset() {
        // An offset of (0, 0) is never re-applied, so a view already scrolled elsewhere is not
        // reset to the origin here.
        if (offsetY != 0 || offsetX != 0) {
            ArrayList offsets = new ArrayList();
            offsets.add(Integer.valueOf(offsetX));
            offsets.add(Integer.valueOf(offsetY));
            setDefaultContentOffset(offsets);
        }
    }

    @Override
    public final void onDetach() {
        // Once attached is false, setDefaultContentOffset only records offsets and does not
        // scroll.
        attached = false;
        // Forgetting the last marker lets the marker at the current position fire again on the
        // next updateProperties.
        lastMarkerId = null;
    }

    public final Boolean hasMemoryWarning() {
        ChildrenView world = worldView;
        // A missing world view is treated as a warning, which narrows the load rectangle to scale
        // 1.
        return world == null || world.memoryWarning;
    }

    @Override
    public final void onShow() {
        if (data == null) {
            return;
        }
        // Defers allocation by setting needToBeAllocated instead of loading while detached.
        if (!attached) {
            needToBeAllocated = true;
            return;
        }
        // Loads the children inside the visible area first, then chains loaders for ever larger
        // areas.
        Rect bounds = getVisibleRect(1);
        ChildLayoutProvider loader = new ChildLayoutProvider(this, 1, bounds);
        new TaskChains();
        ActionResult task = loader.get();
        int scale = 1;
        // chain loaders for ever larger areas until the area stops growing
        while (loader != null) {
            scale++;
            Rect scaledBounds = getVisibleRect(scale);
            if (scale > 1 && scaledBounds.equals(getVisibleRect(scale - 1))) {
                loader = null;
            } else {
                loader = new ChildLayoutProvider(this, scale, scaledBounds);
            }
            if (loader != null) {
                task = new ChainedTask<>(task, loader);
            }
        }
        // On success, applies the update with the layout's own update mode.
        task.then(new ResultCallback() {
            @Override
            public void onResult(Object result) {
                ErrorReporter.getLogger();
                SnapScrollLayout.this.applyUpdate(true, SnapScrollLayout.this.updateMode);
            }
        });
        // On failure, flags a memory warning on the world view, which narrows later visibility
        // checks to scale 1, and applies a partial update.
        task.onFailure(new FailureCallback() {
            @Override
            public void onFail(Object error) {
                ErrorReporter.getLogger();
                ChildrenView world = SnapScrollLayout.this.worldView;
                if (world != null) {
                    world.setMemoryWarning(true);
                }
                SnapScrollLayout.this.applyUpdate(false, memoryWarnings > memoryThreshold ? Priority.NORMAL : Priority.IMMEDIATE);
            }
        });
        pendingRender = true;
    }

    /**
     * Uses the scale-1 rectangle under a memory warning and memoryThreshold otherwise. Visible
     * unrendered children are allocated only when load is set, and rendered children outside the
     * area are unloaded only when unload is set.
     */
    public final void updateChildrenVisibility(boolean load, boolean unload) {
        Rect bounds = getVisibleRect(hasMemoryWarning().booleanValue() ? 1 : memoryThreshold);
        // Children are walked from the last index to the first.
        for (int i = contentLayout.getChildCount() - 1; i >= 0; i--) {
            View child = contentLayout.getChildAt(i);
            if (child instanceof Element) {
                Element element = (Element) child;
                boolean visible = isInView(element, bounds);
                if (!element.isRendered() && visible && load) {
                    element.allocate(Priority.IMMEDIATE);
                } else if (element.isRendered() && !visible && unload) {
                    element.unload();
                }
                // A ShadowLayout child is blinded while outside the area, even if it stays
                // rendered.
                if (child instanceof ShadowLayout) {
                    ((ShadowLayout) child).setBlinded(!visible);
                }
            }
        }
    }

    @Override
    public final void setPropertyValue(String key, float value, boolean immediate) {
        // While busy is set, setDefaultContentOffset leaves offsetX/offsetY alone, so the
        // offsets follow the scroll callbacks instead.
        getSyncable().busy = true;
        float x;
        float y;
        if (key.equals("x")) {
            int contentWidth = contentSize.get(0).intValue();
            Map size = transform;
            // This inverts sendSynchronizationStatus: a percentage becomes pixels over the content minus the view
            // width, where the width comes from transform or the "constraint" property.
            // Example: 50 with content 1000 and width 400 gives 300.
            x = value * (contentWidth - (size == null ? ((Number) ((Map) data.get("constraint")).get("width")).intValue()
                    : ((Number) size.get("width")).intValue())) / 100.0F;
            // -1 marks an axis to leave alone; the scroll calls below skip it.
            y = -1.0F;
        } else if (key.equals("y")) {
            int contentHeight = contentSize.get(1).intValue();
            Map size = transform;
            // Same percentage-to-pixel conversion as for x, using the content height and the view
            // height.
            y = value * (contentHeight - (size == null ? ((Number) ((Map) data.get("constraint")).get("height")).intValue()
                    : ((Number) size.get("height")).intValue())) / 100.0F;
            x = -1.0F;
        } else {
            int index;
            // The value is a percentage over sortedMarkers. Example: 5 markers and value 50 give
            // round(50*4/100) = 2, the third marker by x then y. The index is clamped into the
            // list.
            if (key.equals("markers") && sortedMarkers.size() > 0 && (index = Math.min(Math.max(0,
                    Math.round(value * (sortedMarkers.size() - 1) / 100.0F)), sortedMarkers.size() - 1)) < sortedMarkers.size()) {
                ArrayList marker = (ArrayList) sortedMarkers.get(index);
                x = ((Number) ((ArrayList) marker.get(1)).get(0)).floatValue();
                y = ((Number) ((ArrayList) marker.get(1)).get(1)).floatValue();
            } else {
                y = -1.0F;
                x = -1.0F;
            }
        }
        // While attached, a non-immediate change animates with smoothScrollTo. Otherwise it goes
        // through setDefaultContentOffset, which jumps with scrollTo and only if attached.
        if (attached && !immediate) {
            if (horizontalView != null && x != -1.0F) {
                horizontalView.smoothScrollTo((int) x, 0);
            }
            if (verticalView != null && y != -1.0F) {
                verticalView.smoothScrollTo(0, (int) y);
            }
        } else {
            ArrayList offsets = new ArrayList();
            offsets.add(Float.valueOf(x));
            offsets.add(Float.valueOf(y));
            setDefaultContentOffset(offsets);
        }
    }

    /**
     * Animates to the nearest snap marker; returns false when an animation was started.
     */
    public final boolean snapTo(int x, int y) {
        // With no snap markers, nothing happens and the result is true.
        if (snapMarkers != null) {
            boolean snapped = snappedX || snappedY;
            int targetX;
            // -1 keeps that axis at its current scroll position, or 0 when the axis has no scroll
            // view.
            if (x == -1) {
                View horizontal = this.horizontalView;
                if (horizontal != null) {
                    targetX = horizontal.getScrollX();
                } else {
                    targetX = 0;
                }
            } else {
                int current = offsetX;
                // The search direction comes from comparing the requested position with the
                // current offset: larger means forward.
                targetX = findSnapPosition("x", x, x - current > 0, 0, current, getWidth());
            }
            int targetY;
            if (y == -1) {
                View vertical = this.verticalView;
                if (vertical != null) {
                    targetY = vertical.getScrollY();
                } else {
                    targetY = 0;
                }
            } else {
                int current = offsetY;
                targetY = findSnapPosition("y", y, y - current > 0, 1, current, getHeight());
            }
            // A -1 argument is replaced by a scroll position, so it usually fails the equality
            // test and also starts an animation.
            if (snapped || x != targetX || y != targetY) {
                // Allows 0.4 ms per pixel of the longer move. Example: 500 px takes 200 ms. A
                // found snap marker uses a fixed 200 ms instead.
                int duration = (int) Math.max(Math.abs(targetX - offsetX) * 0.4, Math.abs(targetY - offsetY) * 0.4);
                ArrayList target = new ArrayList();
                target.add(Integer.valueOf(targetX));
                target.add(Integer.valueOf(targetY));
                AnimationTrack track = buildOffsetAnimation(target);
                AnimationController controller = new AnimationController();
                controller.addTrack(track);
                ValueAnimator animator = controller.getFallbackAnimator();
                animator.setDuration(snapped ? 200L : duration);
                animator.setInterpolator(new DecelerateInterpolator());
                controller.end();
                controller.start();
                return false;
            }
        }
        return true;
    }

    // unhandled gestures are passed up to the closest enclosing layout that handles them
    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        if (!super.onDoubleTap(event)) {
            // The loop has no body. It climbs the parents until a ShadowLayout ancestor reports
            // the double tap handled, or it runs out of parents. This method still returns false
            // either way.
            for (ViewParent parent = getParent(); parent != null
                    && (!(parent instanceof ShadowLayout) || !((ShadowLayout) parent).onDoubleTap(event)); parent = parent.getParent()) {
            }
            return false;
        }
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        // Without both events, nothing is dispatched and the fling is reported unhandled.
        if (start != null && end != null) {
            if (!super.onFling(start, end, velocityX, velocityY)) {
                // Climbs the parents until a ShadowLayout ancestor handles the fling, as in
                // onDoubleTap.
                for (ViewParent parent = getParent(); parent != null
                        && (!(parent instanceof ShadowLayout) || !((ShadowLayout) parent).onFling(start, end, velocityX, velocityY)); parent = parent.getParent()) {
                }
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event) {
        if (!super.onSingleTapConfirmed(event)) {
            // Offers the confirmed tap to each ShadowLayout ancestor in turn, stopping at the
            // first that handles it.
            for (ViewParent parent = getParent(); parent != null
                    && (!(parent instanceof ShadowLayout) || !((ShadowLayout) parent).onSingleTapConfirmed(event)); parent = parent.getParent()) {
            }
            return false;
        }
        return true;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent event) {
        if (!super.onSingleTapUp(event)) {
            // Offers the tap-up to each ShadowLayout ancestor in turn, stopping at the first that
            // handles it.
            for (ViewParent parent = getParent(); parent != null
                    && (!(parent instanceof ShadowLayout) || !((ShadowLayout) parent).onSingleTapUp(event)); parent = parent.getParent()) {
            }
            return false;
        }
        return true;
    }

    @Override
    public final void onScrollViewChanged(FrameLayout scrollView, int x, int y) {
        // dispatchMarkers runs before the offset is overwritten, because it reads the old offset
        // to find the direction and the range crossed.
        if (scrollView == horizontalView) {
            dispatchMarkers(x, offsetY);
            offsetX = x;
        } else {
            dispatchMarkers(offsetX, y);
            offsetY = y;
        }
        // Always loads newly visible children but unloads hidden ones only under a memory warning.
        updateChildrenVisibility(true, hasMemoryWarning());
        sendSynchronizationStatus(!scrollLocked, false);
    }

    /**
     * Returns the first snap marker past the current offset in the scroll direction, or the target itself
     * when there is none or it lies at least a view size away from the target.
     */
    public final int findSnapPosition(String axis, int target, boolean forward, int index, int current, int viewSize) {
        // index 0 reads the x entry of each marker's "data" list and index 1 reads the y entry.
        ArrayList markers = (ArrayList) snapMarkers.get(axis);
        int size = markers.size();
        int position = -1;
        if (forward) {
            // The scan assumes ascending order: it stops at the first marker past current, whether
            // or not it takes it.
            for (int i = 0; i < size; i++) {
                int value = ((Number) ((ArrayList) ((Map) ((ArrayList) markers.get(i)).get(1)).get("data")).get(index))
                        .intValue();
                if (value <= current) {
                    continue;
                }
                // The marker is rejected only if it lies beyond the target by a full view size or
                // more. Example: current 0, target 250, view 400. A marker at 300 is taken (50 <
                // 400), but a first marker at 900 is rejected (650 >= 400) and the target is
                // returned.
                if (!(target < value && value - target >= viewSize)) {
                    position = value;
                }
                break;
            }
        } else {
            for (int i = size - 1; i >= 0; i--) {
                int value = ((Number) ((ArrayList) ((Map) ((ArrayList) markers.get(i)).get(1)).get("data")).get(index))
                        .intValue();
                if (value >= current) {
                    continue;
                }
                // Mirror of the forward case: a marker before the target by a full view size or
                // more is rejected.
                if (!(target > value && target - value >= viewSize)) {
                    position = value;
                }
                break;
            }
        }
        // Records per axis whether a marker was found, for snapTo's duration choice.
        if (axis.equals("x")) {
            snappedX = position != -1;
        } else {
            snappedY = position != -1;
        }
        if (position != -1) {
            return position;
        }
        return target;
    }

    @Override
    public final void addEventListener(String name, TriggerEventCallback callback) {
        // Before contentLayout exists, the listener is dropped.
        if (contentLayout != null) {
            contentLayout.addEventListener(name, callback);
        }
    }

    /**
     * Fires when the marker lies inside the box spanned by the old offset and (x, y), edges
     * included. Example: offsetX 100 moving to 300 reaches a marker at x 200. On a pure horizontal
     * move y equals offsetY, so only markers with exactly that y qualify.
     */
    public final void triggerMarkerIfReached(ArrayList marker, int x, int y, float progress) {
        int markerX = ((Number) ((ArrayList) marker.get(1)).get(0)).intValue();
        if (markerX >= Math.min(x, offsetX) && markerX <= Math.max(x, offsetX)) {
            int markerY = ((Number) ((ArrayList) marker.get(1)).get(1)).intValue();
            if (markerY >= Math.min(y, offsetY) && markerY <= Math.max(y, offsetY)) {
                // Skips only a marker that fired last and that the offset still sits on, so moving
                // off a marker does not fire it again.
                if (marker.get(0).equals(lastMarkerId) && offsetX == markerX && offsetY == markerY) {
                    return;
                }
                String evtScript = "window.core.triggerEvent('" + this.proxyId + "', 'MARKER', ['" + ((String) marker.get(0)).replace("\\", "\\\\").replace("'", "\\'") + "'])";
                ((UnitManager) this.manager).evaluateScript(evtScript, null);
                this.getSyncable().propagateValue("markers", progress, true, false);
                this.lastMarkerId = (String) marker.get(0);
            }
        }
    }

    /**
     * Checks only the axis that moved further, with ties going to y. Markers are visited in the
     * direction of travel, so they fire in the order crossed and lastMarkerId ends on the
     * farthest. Zero movement fires nothing.
     */
    public final void dispatchMarkers(int x, int y) {
        ArrayList markers = yMarkers;
        int delta = x - offsetX;
        int deltaY = y - offsetY;
        if (Math.abs(delta) > Math.abs(deltaY)) {
            markers = xMarkers;
        } else {
            delta = deltaY;
        }
        int size = markers.size();
        if (delta > 0) {
            for (int i = 0; i < size; i++) {
                // Progress is the marker's index as an integer percentage, as in updateProperties.
                float progress = size > 1 ? i * 100 / (size - 1) : 0.0F;
                triggerMarkerIfReached((ArrayList) markers.get(i), x, y, progress);
            }
        } else if (delta < 0) {
            for (int i = markers.size() - 1; i >= 0; i--) {
                float progress = size > 1 ? i * 100 / (size - 1) : 0.0F;
                triggerMarkerIfReached((ArrayList) markers.get(i), x, y, progress);
            }
        }
    }

    /**
     * Pins contentLayout to exactly the given pixel size through its layout params and its min and
     * max sizes. It reads contentLayout without a null check, so it must run after the view tree
     * exists.
     */
    public void setContentSize( ArrayList contentSize ) {
        this.contentSize = contentSize;
        if ( contentSize != null && contentSize.size() > 0 ) {
            int contentWidth = this.contentSize.get(0).intValue();
            int contentHeight = this.contentSize.get(1).intValue();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
            if ( params == null ) {
                // Starts from wrap_content params when none are set; both sizes are overwritten
                // just below.
                params = new FrameLayout.LayoutParams(-2, -2);
            }
            params.width = contentWidth;
            params.height = contentHeight;
            contentLayout.setLayoutParams(params);
            contentLayout.setMinimumWidth(contentWidth);
            contentLayout.setMinimumHeight(contentHeight);
            contentLayout.setMaximumWidth(contentWidth);
            contentLayout.setMaximumHeight(contentHeight);
        }
    }

    /**
     * -1 on an axis skips scrolling that axis. The offsets are recorded only when the syncable is
     * not busy, and the scroll happens without animation and only while attached.
     */
    public void setDefaultContentOffset(ArrayList offset) {
        int x = ((Number) offset.get(0)).intValue();
        int y = ((Number) offset.get(1)).intValue();
        if (!getSyncable().busy) {
            offsetX = x;
            offsetY = y;
        }
        if (attached) {
            if ( horizontalView != null && x != -1 ) {
                horizontalView.scrollTo(x, 0);
            }
            if ( verticalView != null && y != -1 ) {
                verticalView.scrollTo(0, y);
            }
        }
    }

    /**
     * Toggles whether touches can drag each existing scroll view.
     */
    public void setIsUserScroll(Boolean userScroll) {
        if ( horizontalView != null ) {
            horizontalView.touchEnabled = userScroll;
        }
        if ( verticalView != null ) {
            verticalView.touchEnabled = userScroll;
        }
    }

    /**
     * After super.setMarkers fills this.markers with id-to-position entries, this builds [id,
     * position] pairs and three shallow copies sorted by x, by y, and by x then y.
     */
    @Override
    public void setMarkers(Map markerData) {
        super.setMarkers(markerData);
        ArrayList list = new ArrayList();
        for (Object key : this.markers.keySet()) {
            String id = (String) key;
            ArrayList marker = new ArrayList();
            marker.add(id);
            marker.add(this.markers.get(id));
            list.add(marker);
        }
        xMarkers = (ArrayList) list.clone();
        yMarkers = (ArrayList) list.clone();
        sortedMarkers = (ArrayList) list.clone();
        // The three lists share the same pair objects; only their order differs.
        Collections.sort(xMarkers, new MarkerXComparator());
        Collections.sort(yMarkers, new MarkerYComparator());
        Collections.sort(sortedMarkers, new MarkerPositionComparator());
    }

    /**
     * Bit value 4 hides the scroll bars on both axes of each scroll view. A null value leaves them
     * unchanged.
     */
    public void setScrollFlags(Integer flags) {
        if (flags != null) {
            Boolean hideScrollBars = (flags.intValue() & 4) != 0;
            if ( horizontalView != null ) {
                horizontalView.setVerticalScrollBarEnabled(!hideScrollBars);
                horizontalView.setHorizontalScrollBarEnabled(!hideScrollBars);
            }
            if ( verticalView != null ) {
                verticalView.setVerticalScrollBarEnabled(!hideScrollBars);
                verticalView.setHorizontalScrollBarEnabled(!hideScrollBars);
            }
        }
    }

    /**
     * Passes the flag to both scroll views' interception and to contentLayout. It also adds or
     * removes the forceGestureDetection listener.
     */
    @Override
    public void setUserInteraction(Boolean enabled) {
        super.setUserInteraction(enabled);
        if ( horizontalView != null ) {
            horizontalView.interceptEnabled = enabled;
        }
        if ( verticalView != null ) {
            verticalView.interceptEnabled = enabled;
        }
        contentLayout.setUserInteraction(enabled);
        if (enabled) {
            // The listener is added on the main thread, posted there if called from another
            // thread. Removal runs on the calling thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                addEventListener("forceGestureDetection", null);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        SnapScrollLayout.this.addEventListener("forceGestureDetection", null);
                    }
                });
            }
        } else {
            removeEventListener("forceGestureDetection");
        }
    }

    /**
     * Sends every child into contentLayout so it scrolls with the content.
     */
    @Override
    public final void addView(View view, int index) {
        contentLayout.addView(view, index);
    }

    @Override
    public final void release() {
        // Unloads children outside the area without allocating any.
        updateChildrenVisibility(false, true);
    }

    @Override
    public final boolean containsChild(Element child) {
        // Uses the same rectangle as updateChildrenVisibility, so it agrees with what gets loaded.
        return isInView(child, getVisibleRect(hasMemoryWarning().booleanValue() ? 1 : memoryThreshold));
    }

    public void setSnapMarkers(Map markers) {
        // Passing null turns off snapping in snapTo.
        snapMarkers = markers;
    }

    @Override
    public final void onReady() {
        // Scrolls to the stored offset once ready, unless it is (0, 0).
        applyDefaultOffset();
    }

    @Override
    public final void clear() {
        // Saves the offsets only into an entry that bind already created for this proxyId. Without
        // that entry, nothing is saved.
        this.unload();
        ArrayList contentOffsets = savedOffsets.get( proxyId );
        if( contentOffsets != null ) {
            contentOffsets.set( 0, offsetX );
            contentOffsets.set( 1, offsetY );
        }
    }

    /** Orders markers by their x position. */
    public static final class MarkerXComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            // Compares x as floats; equal positions return 0, and Collections.sort is stable, so
            // ties keep their key order.
            float firstX = ((Number) ((ArrayList) ((ArrayList) first).get(1)).get(0)).floatValue();
            float secondX = ((Number) ((ArrayList) ((ArrayList) second).get(1)).get(0)).floatValue();
            if (firstX < secondX) {
                return -1;
            }
            if (firstX > secondX) {
                return 1;
            }
            return 0;
        }
    }

    /** Orders markers by their y position. */
    public static final class MarkerYComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            // Same as the x comparison but on the y entry.
            float firstY = ((Number) ((ArrayList) ((ArrayList) first).get(1)).get(1)).floatValue();
            float secondY = ((Number) ((ArrayList) ((ArrayList) second).get(1)).get(1)).floatValue();
            if (firstY < secondY) {
                return -1;
            }
            if (firstY > secondY) {
                return 1;
            }
            return 0;
        }
    }

    /** Orders markers by x position, then by y position. */
    public static final class MarkerPositionComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            float firstX = ((Number) ((ArrayList) ((ArrayList) first).get(1)).get(0)).floatValue();
            float secondX = ((Number) ((ArrayList) ((ArrayList) second).get(1)).get(0)).floatValue();
            float firstY = ((Number) ((ArrayList) ((ArrayList) first).get(1)).get(1)).floatValue();
            float secondY = ((Number) ((ArrayList) ((ArrayList) second).get(1)).get(1)).floatValue();
            // x decides first, and y breaks ties only when x is equal.
            if (firstX < secondX) {
                return -1;
            }
            if (firstX > secondX) {
                return 1;
            }
            if (firstY < secondY) {
                return -1;
            }
            if (firstY > secondY) {
                return 1;
            }
            return 0;
        }
    }
}
