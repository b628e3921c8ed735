/*
 * Animation updater that moves an AudioView's playback rate linearly from from to to: progress 0.5
 * between 1 and 2 sets 1.5. update always returns false.
 */
package app.crop;

import app.animation.AnimationTrack;

public final class OffsetAnimation extends AnimationTrack.Updater {
    public final AudioView target;
    public final float from;
    public final float to;

    public OffsetAnimation(final AudioView t, final float f, final float t2) {
        super();
        target = t;
        from = f;
        to = t2;
    }

    @Override
    public final boolean update(final float f) {
        target.setPlaybackRate(this.from + (this.to - this.from) * f);
        return false;
    }
}
