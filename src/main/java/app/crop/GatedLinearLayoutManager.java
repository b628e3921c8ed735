package app.crop;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Linear manager whose two overrides turn false while userScrollEnabled is false.
 */
public final class GatedLinearLayoutManager extends LinearLayoutManager {
    public final SetupRunnable setup;

    public GatedLinearLayoutManager(SetupRunnable setup, int orientation) {
        super(orientation);
        this.setup = setup;
    }

    @Override
    public final boolean e() {
        // The base result is combined with userScrollEnabled.
        return super.e() && setup.container.userScrollEnabled;
    }

    @Override
    public final boolean f() {
        return super.f() && setup.container.userScrollEnabled;
    }
}
