/*
 * A map view that keeps touch gestures from being taken by its parent, and that can be switched
 * off through touchEnabled. Each touch event is fed to a gesture detector whose only active
 * callback forwards single taps, together with the parent view, to GestureDispatcher.
 */
package view.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.util.GestureDispatcher;

import map.MapView;

import androidx.core.view.GestureDetectorCompat;

public final class GestureBlockingView extends MapView implements GestureDetector.OnGestureListener {

    /**
     * When false, both touch methods return false at once, so events go back up the view
     * hierarchy.
     */
    public boolean touchEnabled = true;

    public GestureDetectorCompat gestureDetector;

    public GestureBlockingView(Context context) {
        super(context);
        gestureDetector = new GestureDetectorCompat(context, this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When touch is disabled, events are not intercepted, and neither the detector nor the map
        // sees them.
        if (!touchEnabled) {
            return false;
        }

        // Asking the parent not to intercept keeps the rest of the gesture with this view rather
        // than a scrolling ancestor.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }

        // The detector sees every event first. Its return value is ignored here.
        gestureDetector.onTouchEvent(event);

        getParent().requestDisallowInterceptTouchEvent(true);
        super.onTouchEvent(event);
        // The event is always reported as consumed, whatever the map or the detector returned.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Single taps are forwarded with the parent. The false return has no effect because
        // onTouchEvent ignores the detector's result.
        GestureDispatcher.dispatchSingleTapUp(motionEvent, getParent());
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

}
