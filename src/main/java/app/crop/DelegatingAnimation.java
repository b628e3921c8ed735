/*
 * Adapts an AnimationTrack into an Updater by passing each fraction and the result of update
 * straight through.
 */
package app.crop;

import app.animation.AnimationTrack;

public final class DelegatingAnimation extends AnimationTrack.Updater {
    public final AnimationTrack tween;

    public DelegatingAnimation(AnimationTrack animationTrack) {
        this.tween = animationTrack;
    }

    @Override
    public final boolean update(float f) {
        return this.tween.update(f);
    }
}
