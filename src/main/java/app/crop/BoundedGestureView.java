/*
 * Caps the view's measured size at optional maximums, and passes on to the view's parent any
 * gesture callback that the superclass does not consume. Setting either maximum requests a new
 * layout so that onMeasure applies it. Each gesture override first asks the superclass. Only when
 * that returns false does it forward the event through GestureDispatcher to getParent(), and it
 * still returns false.
 */
package app.crop;

import android.content.Context;
import android.view.MotionEvent;

import app.util.GestureDispatcher;

public final class BoundedGestureView extends ShadowLayout {
    /**
     * A value of 0 means no cap. Otherwise it is compared in pixels against the measured size.
     */
    public int maxWidth = 0;
    public int maxHeight = 0;

    public BoundedGestureView(Context context) {
        super(context);
    }

    public void setMaximumWidth(int maxWidth) {
        this.maxWidth = maxWidth;

        this.requestLayout();
    }

    public void setMaximumHeight(int maxHeight) {
        this.maxHeight = maxHeight;

        this.requestLayout();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures first, and the caps can only shrink its result, so a maximum
        // larger than the measured size has no effect. Example: a measured width of 500 with
        // maxWidth 300 gives 300.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();

        if (maxWidth != 0)
            width = Math.min(width, maxWidth);

        if (maxHeight != 0)
            height = Math.min(height, maxHeight);

        setMeasuredDimension(width, height);
    }

    @Override
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        if (!super.onDoubleTap(motionEvent)) {
            GestureDispatcher.dispatchDoubleTap(motionEvent, this.getParent());

            return false;
        }

        return true;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling can arrive without its starting event. Such a fling is neither handled nor
        // forwarded to the parent.
        if (e1 == null || e2 == null) {
            return false;
        }

        if (!super.onFling(e1, e2, velocityX, velocityY)) {
            GestureDispatcher.dispatchFling(e1, e2, velocityX, velocityY, this.getParent());

            return false;
        }

        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        if (!super.onSingleTapConfirmed(motionEvent)) {
            GestureDispatcher.dispatchSingleTapConfirmed(motionEvent, this.getParent());

            return false;
        }

        return true;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent motionEvent) {
        if (!super.onSingleTapUp(motionEvent)) {
            GestureDispatcher.dispatchSingleTapUp(motionEvent, this.getParent());

            return false;
        }

        return true;
    }
}
