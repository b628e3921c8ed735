/*
 * Animation updater that moves an AudioView's volume linearly from from to to: progress 0.5
 * between 0 and 1 sets 0.5. update always returns false.
 */
package app.crop;

import app.animation.AnimationTrack;

public final class SizeAnimation extends AnimationTrack.Updater {
    public final AudioView target;
    public final float from;
    public final float to;

    public SizeAnimation(final AudioView t, final float f, final float t2) {
        super();
        target = t;
        from = f;
        to = t2;
    }

    @Override
    public final boolean update(final float f) {
        target.setVolume(this.from + (this.to - this.from) * f);
        return false;
    }
}
