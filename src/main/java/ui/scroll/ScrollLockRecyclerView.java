/*
 * RecyclerView that gives touch control back to its parent when it cannot scroll further in the
 * drag direction, and passes each event on to an optional ShadowLayout. The down position recorded
 * during interception is the baseline that onTouchEvent uses to judge the direction of a move.
 */
package ui.scroll;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.crop.ShadowLayout;

public final class ScrollLockRecyclerView extends RecyclerView {

    public ScrollLockRecyclerView(Context context) {
        super(context, null);
    }

    public void setViewHolder(ShadowLayout viewHolder2) {
        this.viewHolder = viewHolder2;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // The down point is stored here because interception sees ACTION_DOWN before onTouchEvent,
        // and later moves measure their direction from it.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            downX = motionEvent.getX();
            downY = motionEvent.getY();
        }

        ViewGroup viewGroup = this.viewHolder;
        if (viewGroup != null) {
            viewGroup.onInterceptTouchEvent(motionEvent);
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        LayoutManager layoutManager = getLayoutManager();

        // A layout that scrolls on neither axis lets the parent intercept and declines the event.
        if (layoutManager != null &&
                !layoutManager.canScrollHorizontally() &&
                !layoutManager.canScrollVertically()) {
            getParent().requestDisallowInterceptTouchEvent(false);
            return false;
        }

        ShadowLayout shadowLayout = this.viewHolder;
        if (shadowLayout != null) {
            shadowLayout.onTouchEvent(motionEvent);
        }

        if (layoutManager != null && motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // The horizontal axis is checked first; the vertical axis is looked at only when the
            // layout cannot scroll horizontally.
            if (layoutManager.canScrollHorizontally()) {
                float diffX = motionEvent.getX() - downX;
                // Dragging right (diffX > 0) while already at the start, where
                // canScrollHorizontally(-1) is false, hands the gesture to the parent.
                if (diffX > 0 && !canScrollHorizontally(-1)) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                } else if (diffX < 0 && !canScrollHorizontally(1)) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
            } else if (layoutManager.canScrollVertically()) {
                float diffY = motionEvent.getY() - downY;
                if (diffY > 0 && !canScrollVertically(-1)) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                } else if (diffY < 0 && !canScrollVertically(1)) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
            }
        }

        // Keep the parent from intercepting while this view handles the touch
        boolean onTouch = super.onTouchEvent(motionEvent);
        // When super does not handle the event, passing false lets the parent intercept again.
        getParent().requestDisallowInterceptTouchEvent(onTouch);
        return onTouch;
    }

    public ShadowLayout viewHolder = null;
    public float downX = 0, downY = 0;
}
