/*
 * Animator listener that, when the bar's main animation starts, fades the content layout's d view,
 * and e if visible, from full opacity to 0 over b, then calls d() on the bar when the main
 * animation ends.
 */
package app.snackbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.SnackbarContentLayout;

public final class FadeOutListener extends AnimatorListenerAdapter {
    public final BaseTransientBottomBar bar;

    public FadeOutListener(BaseTransientBottomBar bar, int initialAlpha) {
        this.bar = bar;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        SnackbarContentLayout contentLayout = (SnackbarContentLayout) bar.j;
        long duration = bar.b;
        // No delay, so the fades begin together with the main animation.
        long startDelay = 0;
        // Alpha is forced to 1 first so the fade starts fully shown whatever alpha the view had
        // before.
        contentLayout.d.setAlpha(1f);
        contentLayout.d.animate().alpha(0f).setDuration(duration)
                .setInterpolator(contentLayout.i).setStartDelay(startDelay).start();
        if (contentLayout.e.getVisibility() == View.VISIBLE) {
            contentLayout.e.setAlpha(1f);
            contentLayout.e.animate().alpha(0f).setDuration(duration)
                    .setInterpolator(contentLayout.i).setStartDelay(startDelay).start();
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Called when the listened animator ends, not when the content fades finish.
        bar.d();
    }
}
