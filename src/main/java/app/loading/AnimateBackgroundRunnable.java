/*
 * Animates the loading screen's background from its current color to the appearance manager's
 * primary color over 600 ms, and tints both progress drawables with the secondary color.
 * FullscreenLoadingActivity.refresh runs it on the UI thread. It replaces the activity's shared
 * colorAnimator, so at most one background animation is active at a time.
 */
package app.loading;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;

import appearance.AppearanceManager;

public final class AnimateBackgroundRunnable implements Runnable {

    public final FullscreenLoadingActivity activity;

    public AnimateBackgroundRunnable(final FullscreenLoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ColorDrawable cd = (ColorDrawable) activity.backgroundContainer.getBackground();
        final int backgroundColor = AppearanceManager.getInstance().getColor(AppearanceManager.ColorRole.PRIMARY);
        // With no background drawable, the animation starts from black.
        final int oldColor = (cd != null) ? cd.getColor() : Color.BLACK;
        final int progressColor = AppearanceManager.getInstance().getColor(AppearanceManager.ColorRole.SECONDARY);

        // Cancelling first keeps a previous, unfinished animation from writing its own colors over
        // the new one.
        if (activity.colorAnimator != null) {
            activity.colorAnimator.cancel();
        }

        // ObjectAnimator drives the container's setBackgroundColor through the "backgroundColor"
        // property, and ArgbEvaluator blends each ARGB channel between the two colors.
        activity.colorAnimator =
                ObjectAnimator.ofObject(
                        activity.backgroundContainer,
                        "backgroundColor",
                        new ArgbEvaluator(),
                        oldColor,
                        backgroundColor);

        activity.colorAnimator.setDuration(600);
        activity.colorAnimator.start();
        if (activity.progressBar != null) {
            activity.progressBar.getIndeterminateDrawable()
                    .setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
            activity.progressBar.getProgressDrawable()
                    .setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
