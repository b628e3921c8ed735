/*
 * Start action for the clip-rect animation: it enlarges the shared layout params before the clip
 * grows, only in a dimension whose target exceeds the current param, then adds the shadow margin
 * back.
 */
package app.crop;

import android.widget.FrameLayout;

import java.util.Map;

final class SizeGrowTask implements Runnable {

    final ShadowLayout layout;
    final FrameLayout.LayoutParams params;
    final ShadowLayout owner;
    final Object width;
    final Map transformMap;
    final Object height;

    SizeGrowTask(
            final FrameLayout.LayoutParams params,
            final ShadowLayout layout,
            final ShadowLayout owner,
            final Object width,
            final Object height,
            final Map transformMap
    ) {
        this.layout = layout;
        this.width = width;
        this.params = params;
        this.transformMap = transformMap;
        this.height = height;
        this.owner = owner;
    }

    @Override
    public void run() {
        Boolean needNewLayout = false;
        // The params already include the margin, so the target must beat that padded size: against
        // 120, a target of 150 grows to 150 plus margin, and 110 leaves it.
        if (width != null && ((Number)(width)).intValue() > params.width) {
            needNewLayout = true;
            params.width = ((Number)(transformMap.get("width"))).intValue();
        }
        if (height != null && ((Number)(height)).intValue() > params.height) {
            needNewLayout = true;
            params.height = ((Number)(transformMap.get("height"))).intValue();
        }

        if (needNewLayout) {
            owner.applyShadowPadding(params, this.layout.getShadowBounds());
        }
    }
}
