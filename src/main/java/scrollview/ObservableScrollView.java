/*
 * Vertical scroll view that forwards scrolls, flings and touches to a SnapScrollLayout listener
 * and decides per gesture whether it or its parent takes a drag. The first scroll change after
 * idle posts ScrollStopRunnable. That runnable re-posts every 150 ms until no touch is active and
 * the last change is over 150 ms old, then calls finishScroll to spring back and clear the
 * listener's busy and scrollLocked flags. The listener is cast to SnapScrollLayout unchecked, so
 * any other ScrollViewListener throws ClassCastException.
 */
package scrollview;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;
import android.widget.ScrollView;

import app.crop.SnapScrollLayout;

public final class ObservableScrollView extends ScrollView {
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
     * Child width minus the view width less both paddings, floored at 0, or 0 with no child; every
     * springBack here passes it as the X maximum with a Y range of 0 to 0.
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
    public final void fling(int velocityY) {
        // Predicts the fling end with bounds 0 to child height minus inner height and an
        // over-fling of half the inner height, so the listener can judge the stop.
        int height = this.getHeight() - this.getPaddingBottom() - this.getPaddingTop();
        int bottom = this.getChildAt(0).getHeight();
        int maxX = 0;
        int maxY = Math.max(0, bottom - height);
        int minY = 0;
        int minX = 0;
        this.scroller.fling(this.scrollX, this.scrollY, 0, velocityY, minX, maxX, minY, maxY, 0, height / 2);
        int finalY = this.scroller.getFinalY();
        ScrollViewListener scrollViewListener = this.scrollViewListener;
        if (scrollViewListener == null) {
            super.fling(velocityY);
        } else {
            SnapScrollLayout snapScrollLayout = (SnapScrollLayout) scrollViewListener;
            // With a listener set, the real fling runs only when snapTo returns true for the
            // predicted end.
            if (snapScrollLayout.snapTo(-1, finalY)) {
                super.fling(velocityY);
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
            // Codes are MotionEvent actions: 0 down, 1 up, 2 move, 3 cancel.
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
                // Cancel and up both clear touching here and spring back, so the stop runnable can
                // end the scroll.
                case 3:
                case 1:
                    this.touching = false;
                    this.scroller.springBack(this.scrollX, this.scrollY, 0, this.getScrollRange(), 0, 0);
                    break;
                case 2:
                    // Yields to the parent when dragging down at the top, up at the bottom, or
                    // more horizontally than vertically. Example: down at y=200, now y=260 with
                    // getScrollY() 0 gives -60 < 0 at the top, so force is false.
                    if ((this.downY - ev.getY() < (float)0 && this.getScrollY() == 0) || this.downY - ev.getY() > (float)0 && this.getScrollY() == this.getChildAt(0).getHeight() - this.getHeight() || Math.abs(this.downX - ev.getX()) > Math.abs(this.downY - ev.getY())) {
                        force = false;
                        this.getParent().requestDisallowInterceptTouchEvent(false);
                    } else {
                        force = true;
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
        // A Y clamp means the scroll hit an edge, which triggers springBack.
        if (clampedY) {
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
            this.postDelayed((Runnable)(new ObservableScrollView.ScrollStopRunnable()), delayMillis);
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

    public ObservableScrollView(Context context) {
        super(context);
        this.scroller = new OverScroller(this.getContext());
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    // Finishes the scroll once no touch is active and no scroll happened for 150 ms.
    public final class ScrollStopRunnable implements Runnable {
        @Override
        public final void run() {
            long millis = System.currentTimeMillis();
            long delayMillis = 150L;
            // Example: last change at 1000 ms, check at 1100 gives 100 <= 150 and re-posts; at
            // 1250 with no touch, 250 > 150 ends the scroll.
            if (ObservableScrollView.this.touching || millis - ObservableScrollView.this.lastScrollTime <= delayMillis) {
                ObservableScrollView.this.postDelayed((Runnable)this, delayMillis);
            } else {
                ObservableScrollView.this.lastScrollTime = -1L;
                ObservableScrollView.this.finishScroll();
            }
        }
    }
}
