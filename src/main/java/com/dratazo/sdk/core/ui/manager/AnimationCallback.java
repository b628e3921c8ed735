package com.dratazo.sdk.core.ui.manager;

import androidx.dynamicanimation.animation.DynamicAnimation;

/**
 * Spring end listener: a spring that comes to rest finishes the animation as the value animator's
 * end does; a cancelled one is only dropped from the running animations.
 */
public final class AnimationCallback implements DynamicAnimation.OnAnimationEndListener {
    public final AnimateRunnable runnable;

    public AnimationCallback(AnimateRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
        if (canceled) runnable.manager.runningAnimations.remove(runnable.animationId);
        else runnable.run();
    }
}
