/*
 * Linear layout manager, built with a null Context and unreversed layout, that allows scrolling on
 * an axis only when the base rule does and the container's userScrollEnabled flag is set.
 */
package app.crop;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class GatedLinearLayoutManager extends LinearLayoutManager {
    public final SetupRunnable setup;

    public GatedLinearLayoutManager(SetupRunnable setup, int orientation) {
        super(null, orientation, false);
        this.setup = setup;
    }

    @Override
    public final boolean canScrollHorizontally() {
        return super.canScrollHorizontally() && setup.container.userScrollEnabled;
    }

    @Override
    public final boolean canScrollVertically() {
        return super.canScrollVertically() && setup.container.userScrollEnabled;
    }
}
