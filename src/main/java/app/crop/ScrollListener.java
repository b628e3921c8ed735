/*
 * Scroll listener added by SetupRunnable that keeps the container's running scroll offsets and
 * sends the scroll percentage out after each scroll step.
 */
package app.crop;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public final class ScrollListener extends RecyclerView.OnScrollListener {
    public final SetupRunnable setup;

    public ScrollListener(SetupRunnable setup) {
        this.setup = setup;
    }

    @Override
    public final void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // Ends the busy state set by setPropertyValue.
            setup.container.getSyncable().busy = false;
        }
    }

    @Override
    public final void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        // dx and dy are deltas, so the totals add them up from zero; for example, steps of 30 and
        // -10 leave scrollOffsetX at 20.
        setup.container.scrollOffsetX = setup.container.totalDx += dx;
        setup.container.scrollOffsetY = setup.container.totalDy += dy;
        setup.container.sendSynchronizationStatus(true, false);
    }
}
