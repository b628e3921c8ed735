/*
 * Applies a loaded Lottie composition to an AnimationView and then always runs the load callback.
 * The callback runs even when the composition is null or the view has already been removed. The
 * options map must hold a Number under "speed" and "loop" and a Boolean under "autoPlay".
 */
package app.crop;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;

import java.util.Map;

public final class CompositionLoadListener implements LottieListener {
    public final AnimationView animationView;
    public final Object options;
    public final Runnable callback;

    public CompositionLoadListener(AnimationView animationView, Object obj, AnimationView.AnimationLoader.AnimationLoadCallback animationLoadCallback) {
        this.animationView = animationView;
        this.options = obj;
        this.callback = animationLoadCallback;
    }

    @Override
    public final void onResult(Object obj) {
        LottieComposition composition = (LottieComposition) obj;
        if (composition != null) {
            LottieAnimationView compositionView = this.animationView.compositionView;
            if (compositionView != null) {
                compositionView.setComposition(composition);
                AnimationView view = this.animationView;
                // Frame count is the end frame minus the start frame, truncated to an int. For
                // example, frames 0 to 119.5 give 119.
                view.frameCount = (int) (composition.getEndFrame() - composition.getStartFrame());
                view.setSpeed(((Number) ((Map) this.options).get("speed")).floatValue());
                this.animationView.setRepeatCount(((Number) ((Map) this.options).get("loop")).intValue());
                if ((Boolean) ((Map) this.options).get("autoPlay")) {
                    this.animationView.play();
                }
            }
        }
        this.callback.run();
    }
}
