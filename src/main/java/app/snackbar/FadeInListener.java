/*
 * Animator listener that, when the bar's main animation starts, fades the content layout's d view,
 * and e if visible, from 0 to 1 opacity, then calls e() on the bar when the main animation ends.
 */
package app.snackbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.SnackbarContentLayout;

public final class FadeInListener extends AnimatorListenerAdapter {
    public final BaseTransientBottomBar bar;

    public FadeInListener(BaseTransientBottomBar bar) {
        this.bar = bar;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        SnackbarContentLayout contentLayout = (SnackbarContentLayout) bar.j;
        long duration = bar.a;
        // The delay is c minus a, so each fade ends at time c: with c 250 and a 180, the fade
        // waits 70 and runs 180.
        long startDelay = bar.c - bar.a;
        contentLayout.d.setAlpha(0f);
        contentLayout.d.animate().alpha(1f).setDuration(duration)
                .setInterpolator(contentLayout.i).setStartDelay(startDelay).start();
        // A hidden e view is left untouched, keeping its alpha as it was.
        if (contentLayout.e.getVisibility() == View.VISIBLE) {
            contentLayout.e.setAlpha(0f);
            contentLayout.e.animate().alpha(1f).setDuration(duration)
                    .setInterpolator(contentLayout.i).setStartDelay(startDelay).start();
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Runs when the listened animator ends, independent of the child fades it started.
        bar.e();
    }
}
