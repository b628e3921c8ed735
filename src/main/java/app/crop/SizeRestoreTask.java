/*
 * End action for the clip-rect animation: it sets the shared layout params to each given target
 * size, larger or smaller, adds the shadow margin back, then installs the new transform on the
 * view.
 */
package app.crop;

import android.widget.FrameLayout;

import java.util.Map;

final class SizeRestoreTask implements Runnable {

    final ShadowLayout layout;
    final Object w;
    final FrameLayout.LayoutParams params; final Object h;
    final ShadowLayout owner;
    final Map transformMap;

    SizeRestoreTask(
            final FrameLayout.LayoutParams params,
            final ShadowLayout layout,
            final ShadowLayout owner,
            final Object w,
            final Object h,
            final Map transformMap)
    {
        this.params = params;
        this.transformMap = transformMap;
        this.h = h;
        this.w = w;
        this.owner = owner;
        this.layout = layout;
    }

    @Override
    public void run() {
        final FrameLayout.LayoutParams newParams = this.params;
        Boolean needNewLayout = false;

        // Unlike the grow step, any present value applies, so a shrinking animation takes its
        // smaller size only here; the transform is replaced even when neither size is given.
        if (w != null) {
            needNewLayout = true;
            newParams.width = ((Number)(w)).intValue();
        }
        if (h != null) {
            needNewLayout = true;
            newParams.height = ((Number)(h)).intValue();
        }

        if (needNewLayout) {
                owner.applyShadowPadding(newParams, this.layout.getShadowBounds());
        }

        this.layout.transform = transformMap;
    }
}
