/*
 * Animation updater that moves a VideoObject's rate linearly from from to to: progress 0.25
 * between 0 and 4 sets 1. update always returns false.
 */
package app.crop;

import app.animation.AnimationTrack;

public final class RateAnimation extends AnimationTrack.Updater {
    public final VideoObject target;
    public final float from;
    public final float to;

    public RateAnimation(final VideoObject t, final float f, final float t2) {
        super();
        target = t;
        from = f;
        to = t2;
    }

    @Override
    public final boolean update(final float f) {
        target.setRate(this.from + (this.to - this.from) * f);
        return false;
    }
}
