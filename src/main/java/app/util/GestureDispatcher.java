/*
 * Four static methods walk up the view tree. Each starts at the given parent and follows getParent
 * until it reaches null. Each offers the event to every ancestor that implements the matching
 * GestureDetector listener and stops at the first one that returns true. The double-tap and
 * confirmed-tap walks test for OnDoubleTapListener, and the tap-up and fling walks test for
 * OnGestureListener. No state is kept between calls.
 */
package app.util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;

/**
 * Hands a gesture that a view did not consume to its ancestors that listen for gestures, nearest
 * first, until one consumes it.
 */
public final class GestureDispatcher {
    public static void dispatchDoubleTap(MotionEvent e, ViewParent parent) {
        // The walk starts at parent, not at the view, so the view that declined the event is not
        // offered it again; a null parent does nothing.
        for (ViewParent p = parent; p != null; p = p.getParent()) {
            // A listener that returns false does not end the walk, so a grandparent still gets the
            // tap after its child declines it.
            if (p instanceof GestureDetector.OnDoubleTapListener && ((GestureDetector.OnDoubleTapListener) p).onDoubleTap(e)) {
                return;
            }
        }
    }

    public static void dispatchSingleTapConfirmed(MotionEvent e, ViewParent parent) {
        for (ViewParent p = parent; p != null; p = p.getParent()) {
            if (p instanceof GestureDetector.OnDoubleTapListener && ((GestureDetector.OnDoubleTapListener) p).onSingleTapConfirmed(e)) {
                return;
            }
        }
    }

    public static void dispatchSingleTapUp(MotionEvent e, ViewParent parent) {
        for (ViewParent p = parent; p != null; p = p.getParent()) {
            if (p instanceof GestureDetector.OnGestureListener && ((GestureDetector.OnGestureListener) p).onSingleTapUp(e)) {
                return;
            }
        }
    }

    public static void dispatchFling(MotionEvent e1, MotionEvent e2, float vx, float vy, ViewParent parent) {
        for (ViewParent p = parent; p != null; p = p.getParent()) {
            // The same two events and velocities are passed unchanged to each ancestor tried.
            if (p instanceof GestureDetector.OnGestureListener && ((GestureDetector.OnGestureListener) p).onFling(e1, e2, vx, vy)) {
                return;
            }
        }
    }
}
