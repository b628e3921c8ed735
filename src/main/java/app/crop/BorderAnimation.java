/*
 * Animates an ImageCropView's border, given a progress fraction per update. The weight is
 * interpolated linearly from the raw fraction, while the colour is blended from the fraction
 * clamped to 0..1 using the view's argbEvaluator.
 */
package app.crop;

import app.animation.AnimationTrack;

public final class BorderAnimation extends AnimationTrack.Updater {
    public final ImageCropView view;
    public final float startWeight;
    public final float endWeight;
    public final int startColor;
    public final int endColor;

    @Override
    public final boolean update(float f) {
        // The fraction is not clamped here, so values outside 0..1 extend the weight beyond its
        // end points.
        this.view.setBorderWeight(this.startWeight + ((this.endWeight - this.startWeight) * f));
        ImageCropView imageCropView = this.view;
        imageCropView.setBorderColor((Integer) imageCropView.argbEvaluator.evaluate(Math.max(0.0f, Math.min(f, 1.0f)), Integer.valueOf(this.startColor), Integer.valueOf(this.endColor)));
        return true;
    }

    public BorderAnimation(ImageCropView imageCropView, float startWeight, float endWeight, int startColor, int endColor) {
        this.view = imageCropView;
        this.startWeight = startWeight;
        this.endWeight = endWeight;
        this.startColor = startColor;
        this.endColor = endColor;
    }
}
