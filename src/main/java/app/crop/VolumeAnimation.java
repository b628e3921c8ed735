/*
 * Sets a VideoObject's volume by linear interpolation from startVolume to endVolume for each
 * progress fraction.
 */
package app.crop;

import app.animation.AnimationTrack;

public final class VolumeAnimation extends AnimationTrack.Updater {
    public final VideoObject view;
    public final float startVolume;
    public final float endVolume;

    public VolumeAnimation(VideoObject videoObject, float f, float f2) {
        this.view = videoObject;
        this.startVolume = f;
        this.endVolume = f2;
    }

    @Override
    public final boolean update(float f) {
        // The fraction is not clamped, so values outside 0..1 go past the end volumes.
        this.view.setVolume(this.startVolume + ((this.endVolume - this.startVolume) * f));
        return false;
    }
}
