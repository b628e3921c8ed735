/*
 * Horizontal scroll view that forwards scrolls, flings and touches to a SnapScrollLayout listener
 * and decides per gesture whether it or its parent takes a drag. The first scroll change after
 * idle posts HorizontalScrollStopRunnable. That runnable re-posts every 150 ms until no touch is
 * active and the last change is over 150 ms old, then calls finishScroll to spring back and clear
 * the listener's busy and scrollLocked flags. The listener is cast to SnapScrollLayout unchecked,
 * so any other ScrollViewListener throws ClassCastException.
 */
package scrollview;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

import app.crop.SnapScrollLayout;

public final class ObservableHorizontalScrollView extends HorizontalScrollView {
    public float downX = 0.0F;
    public float downY = 0.0F;
    public boolean interceptEnabled = true;
    /**
     * -1 means idle; otherwise the time in ms of the latest scroll change, read by the stop
     * runnable.
     */
    public long lastScrollTime = -1L;
    /**
     * Own OverScroller, separate from the superclass's, used to predict fling ends and for
     * springBack from the scrollX/scrollY cached in onOverScrolled.
     */
    public OverScroller scroller = null;
    public ScrollViewListener scrollViewListener = null;
    public boolean scrolling;
    public int scrollX = 0;
    public int scrollY = 0;
    public boolean touchEnabled = true;
    public boolean touching;

    /**
     * Child width minus the inner width (view width less both paddings), floored at 0; 0 with no
     * child. Example: child 1000, view 400 with 20 padding each side gives 1000 - 360 = 640.
     */
    private final int getScrollRange() {
        return this.getChildCount() > 0 ? Math.max(0, this.getChildAt(0).getWidth() - (this.getWidth() - this.getPaddingLeft() - this.getPaddingRight())) : 0;
    }

    public final void finishScroll() {
        this.scrolling = false;
        this.scroller.springBack(this.scrollX, this.scrollY, 0, this.getScrollRange(), 0, 0);
        ScrollViewListener scrollViewListener = this.scrollViewListener;
        if (scrollViewListener != null) {
            SnapScrollLayout snapScrollLayout = (SnapScrollLayout) scrollViewListener;
            snapScrollLayout.getSyncable().busy = false;
            snapScrollLayout.scrollLocked = false;
        }

    }

    @Override
    public final void fling(int velocityX) {
        // Predicts the fling end with bounds 0 to child width minus inner width and an over-fling
        // of half the inner width, so the listener can judge the stop.
        int width = this.getWidth() - this.getPaddingRight() - this.getPaddingLeft();
        int right = this.getChildAt(0).getWidth();
        int maxX = Math.max(0, right - width);
        int maxY = 0;
        int minX = 0;
        int minY = 0;
        this.scroller.fling(this.scrollX, this.scrollY, velocityX, 0, minX, maxX, minY, maxY, width / 2, 0);
        int finalX = this.scroller.getFinalX();
        ScrollViewListener scrollViewListener = this.scrollViewListener;
        if (scrollViewListener == null) {
            super.fling(velocityX);
        } else {
            SnapScrollLayout snapScrollLayout = (SnapScrollLayout) scrollViewListener;
            // With a listener set, the real fling runs only when snapTo returns true for the
            // predicted end.
            if (snapScrollLayout.snapTo(finalX, -1)) {
                super.fling(velocityX);
            }
        }

    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result;
        if (!this.interceptEnabled) {
            result = false;
        } else {
            boolean force = true;
            // Codes are MotionEvent actions: 0 down, 1 up, 2 move; up leaves touching set here,
            // and onTouchEvent clears it.
            switch(ev.getAction()) {
                case 0:
                    this.downX = ev.getX();
                    this.downY = ev.getY();
                    this.touching = true;
                    // A touch landing mid-scroll ends that scroll at once; -1 lets the next change
                    // start a fresh cycle.
                    if (this.scrolling) {
                        this.lastScrollTime = -1L;
                        this.finishScroll();
                    }
                    break;
                case 1:
                    this.scroller.springBack(this.scrollX, this.scrollY, 0, this.getScrollRange(), 0, 0);
                    break;
                case 2:
                    // Yields to the parent when dragging right at the left edge, left at the right
                    // edge, or more vertically than horizontally. Example: down at x=100, now
                    // x=130 with getScrollX() 0 gives -30 < 0 at the left edge, so force is false.
                    if ((!(this.downX - ev.getX() < (float)0) || this.getScrollX() != 0) && (!(this.downX - ev.getX() > (float)0) || this.getScrollX() != this.getChildAt(0).getWidth() - this.getWidth()) && (!(Math.abs(this.downX - ev.getX()) < Math.abs(this.downY - ev.getY())))) {
                        force = true;
                    } else {
                        force = false;
                        this.getParent().requestDisallowInterceptTouchEvent(false);
                    }
            }

            // Any event that does not yield, including down, bars the parent from intercepting
            // while touching is set.
            if (this.touching && force) {
                this.getParent().requestDisallowInterceptTouchEvent(true);
            }

            result = force && super.onInterceptTouchEvent(ev);
        }

        return result;
    }

    @Override
    public final void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        // An X clamp means the scroll hit an edge, so the scroller springs back into 0 to the
        // scroll range.
        if (clampedX) {
            this.scroller.springBack(this.scrollX, this.scrollY, 0, this.getScrollRange(), 0, 0);
        }

        super.onOverScrolled(this.scrollX, this.scrollY, clampedX, clampedY);
    }

    @Override
    public final void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        ScrollViewListener scrollViewListener = this.scrollViewListener;
        if (scrollViewListener != null) {
            ((SnapScrollLayout) scrollViewListener).onScrollViewChanged(this, x, y);
        }

        // First change after idle: mark scrolling and tell the listener whether a finger drives
        // it; a finger also cancels a pending autoSnap and clears busy. One stop check is posted.
        // Later changes only advance lastScrollTime, which keeps that check re-posting.
        if (this.lastScrollTime == -1L) {
            this.scrolling = true;
            ScrollViewListener scrollViewListener2 = this.scrollViewListener;
            if (scrollViewListener2 != null) {
                boolean touching = this.touching;
                SnapScrollLayout snapScrollLayout = (SnapScrollLayout) scrollViewListener2;
                if (snapScrollLayout.autoSnap && touching) {
                    snapScrollLayout.autoSnap = false;
                    snapScrollLayout.getSyncable().busy = false;
                }

                snapScrollLayout.scrollLocked = touching;
            }

            long delayMillis = 150L;
            this.postDelayed((Runnable)(new ObservableHorizontalScrollView.HorizontalScrollStopRunnable()), delayMillis);
        }

        this.lastScrollTime = System.currentTimeMillis();
    }

    // Passes the child itself as the focused view.
    @Override
    public final void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, child);
    }

    // Never scrolls to bring a child rectangle into view.
    @Override
    public final boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
        return false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        boolean result;
        if (this.touchEnabled && this.interceptEnabled) {
            // Masking with 255 drops the pointer index so multi-touch events match the plain
            // codes: 1 up, 2 move, 3 cancel.
            int action = event.getAction() & 255;
            switch(action) {
                case 1:
                    this.touching = false;
                    break;
                case 2:
                    this.touching = true;
                    break;
                case 3:
                    this.touching = false;
                    this.scroller.springBack(this.scrollX, this.scrollY, 0, this.getScrollRange(), 0, 0);
                    break;
                default:
            }

            ScrollViewListener scrollViewListener = this.scrollViewListener;
            // A listener that is also a View receives each event before the platform handles it.
            if (scrollViewListener instanceof View) {
                ((View)scrollViewListener).onTouchEvent(event);
            }

            result = super.onTouchEvent(event);
        } else {
            result = false;
        }

        return result;
    }

    public ObservableHorizontalScrollView(Context context) {
        super(context);
        this.scroller = new OverScroller(this.getContext());
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    // Finishes the scroll once no touch is active and no scroll happened for 150 ms.
    public final class HorizontalScrollStopRunnable implements Runnable {
        @Override
        public final void run() {
            long millis = System.currentTimeMillis();
            long delayMillis = 150L;
            // Example: last change at 1000 ms, check at 1100 gives 100 <= 150 and re-posts; at
            // 1250 with no touch, 250 > 150 ends the scroll.
            if (ObservableHorizontalScrollView.this.touching || millis - ObservableHorizontalScrollView.this.lastScrollTime <= delayMillis) {
                ObservableHorizontalScrollView.this.postDelayed((Runnable)this, delayMillis);
            } else {
                ObservableHorizontalScrollView.this.lastScrollTime = -1L;
                ObservableHorizontalScrollView.this.finishScroll();
            }
        }
    }
}
