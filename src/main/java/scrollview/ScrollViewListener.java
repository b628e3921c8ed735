package scrollview;

import android.widget.FrameLayout;

/** Follows the scroll position of an observable scroll view. */
public interface ScrollViewListener {
    void onScrollViewChanged(FrameLayout scrollView, int x, int y);
}
