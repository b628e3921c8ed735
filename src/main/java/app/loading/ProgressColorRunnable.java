/*
 * Applies the loading screen's first colors on the UI thread. In dynamic-loading mode it uses the
 * appearance manager's primary and secondary colors; otherwise it uses the colorPrimary and
 * colorSecondary resources. It tints both progress drawables, paints the background and makes the
 * progress container visible. It then finishes its half of the onColorsReady handshake with
 * onStart.
 */
package app.loading;

import android.graphics.PorterDuff;
import android.view.View;

import appearance.AppearanceManager;

import com.dratazo.resources.R;

public final class ProgressColorRunnable implements Runnable {

    public final FullscreenLoadingActivity activity;

    public ProgressColorRunnable(final FullscreenLoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        int backgroundColor;
        int progressColor;

        if (AppearanceManager.getInstance().dynamicLoading) {
            backgroundColor = AppearanceManager.getInstance().getColor(AppearanceManager.ColorRole.PRIMARY);
            progressColor = AppearanceManager.getInstance().getColor(AppearanceManager.ColorRole.SECONDARY);
        } else {
            backgroundColor = androidx.core.content.ContextCompat.getColor(activity, R.color.colorPrimary);
            progressColor = androidx.core.content.ContextCompat.getColor(activity, R.color.colorSecondary);
        }

        activity.progressBar.getIndeterminateDrawable()
                .setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
        activity.progressBar.getProgressDrawable()
                .setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
        activity.backgroundContainer.setBackgroundColor(backgroundColor);

        int visibility = View.VISIBLE;
        activity.progressContainer.setVisibility(visibility);
        // colorsReady is set before started is checked. A later onStart therefore sees it, and an
        // earlier onStart leaves the call to onColorsReady to this runnable.
        activity.colorsReady = true;
        if (activity.started) {
            activity.onColorsReady();
        }
    }
}
