/*
 * CoordinatorLayout behavior that lets the parent lay out the child, records where it landed, and
 * then reapplies a stored vertical offset through a ViewOffsetHelper. An offset requested before
 * layout is kept in pendingOffset and applied on the next layout pass.
 */
package app.offset;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class ViewOffsetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    public ViewOffsetHelper offsetHelper;

    public int pendingOffset = 0;

    public ViewOffsetBehavior() {}

    public ViewOffsetBehavior(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent,
                                 @NonNull V child,
                                 int layoutDirection) {
        // Layout has to run first so the recorded top and left are the parent's placement, not an
        // offset one.
        layoutChild(parent, child, layoutDirection);

        if (offsetHelper == null) {
            // The helper is created on the first layout only, so getTopAndBottomOffset reports 0
            // until then.
            offsetHelper = new ViewOffsetHelper(child);
        }
        // Now grab the intended top
        offsetHelper.layoutTop = offsetHelper.view.getTop();
        offsetHelper.layoutLeft = offsetHelper.view.getLeft();

        // And offset it as needed
        offsetHelper.applyOffsets();

        // Zero means nothing is pending, so a pending offset of 0 can never be requested; the
        // value is cleared once applied.
        if (pendingOffset != 0) {
            if (offsetHelper.offsetTop != pendingOffset) {
                offsetHelper.offsetTop = pendingOffset;
                offsetHelper.applyOffsets();
            }
            pendingOffset = 0;
        }

        // Returning true tells CoordinatorLayout the child is already laid out.
        return true;
    }

    public void layoutChild(@NonNull CoordinatorLayout parent,
                            @NonNull V child,
                            int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
    }

    /**
     * Returns the current top and bottom offset, or 0 before the first layout.
     */
    public final int getTopAndBottomOffset() {
        return offsetHelper != null ? offsetHelper.offsetTop : 0;
    }
}
