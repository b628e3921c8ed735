/*
 * Flexbox layout manager that allows scrolling on an axis only when the base manager does and the
 * setup's container has userScrollEnabled set.
 */
package app.crop;

import android.content.Context;

import com.google.android.flexbox.FlexboxLayoutManager;

public final class GatedFlexLayoutManager extends FlexboxLayoutManager {
    public final SetupRunnable setup;

    public GatedFlexLayoutManager(SetupRunnable setup, Context context) {
        super(context);
        this.setup = setup;
    }

    @Override
    public final boolean canScrollHorizontally() {
        // The flag is read on every check, so setIsUserScroll takes effect without rebuilding the
        // manager.
        return super.canScrollHorizontally() && setup.container.userScrollEnabled;
    }

    @Override
    public final boolean canScrollVertically() {
        return super.canScrollVertically() && setup.container.userScrollEnabled;
    }
}
