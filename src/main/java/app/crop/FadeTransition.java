/*
 * Animation updater that sets a ShadowLayout's alpha by linear interpolation between a start value
 * and an end value.
 */
package app.crop;

import app.animation.AnimationTrack;

public final class FadeTransition extends AnimationTrack.Updater {

    public final ShadowLayout view;
    public final float fromAlpha;
    public final float toAlpha;

    public FadeTransition(ShadowLayout shadowlayout, float f, float f1) {
        view = shadowlayout;
        fromAlpha = f;
        toAlpha = f1;
    }

    @Override
    public final boolean update(float f) {
        // f=0 gives fromAlpha and f=1 gives toAlpha; going from 0.2 to 1, f=0.5 sets the alpha to
        // 0.6.
        view.setAlpha((toAlpha - fromAlpha) * f + fromAlpha);
        return false;
    }
}
