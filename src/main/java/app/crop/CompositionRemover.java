/*
 * Removes the AnimationView's Lottie child view and clears the reference to it, so running it a
 * second time does nothing.
 */
package app.crop;

import com.airbnb.lottie.LottieAnimationView;

public final class CompositionRemover implements Runnable {
    public final AnimationView animationView;

    public CompositionRemover(AnimationView animationView) {
        this.animationView = animationView;
    }

    @Override
    public final void run() {
        AnimationView animationView = this.animationView;
        LottieAnimationView compositionView = animationView.compositionView;
        if (compositionView != null) {
            animationView.removeView(compositionView);
            this.animationView.compositionView = null;
        }
    }
}
