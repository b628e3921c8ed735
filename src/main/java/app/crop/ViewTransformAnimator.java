/*
 * Animation step that moves an ImageCropView's image back to position (0, 0) and scales it from
 * its original scale to a new one. Both are interpolated linearly by progress.
 */
package app.crop;

import android.view.View;

import app.animation.AnimationTrack;

public final class ViewTransformAnimator extends AnimationTrack.Updater {
    public final float newScaleX;
    public final float newScaleY;
    public final float originScaleX;
    public final float originScaleY;
    public final float originTranslateX;
    public final float originTranslateY;
    public final ImageCropView cropView;

    /**
     * Callers pass both translations first, then each axis's new scale followed by its original
     * scale.
     */
    public ViewTransformAnimator(ImageCropView imageCropView, float originTranslateX, float originTranslateY, float newScaleX, float originScaleX, float newScaleY, float originScaleY) {
        this.cropView = imageCropView;
        this.originTranslateX = originTranslateX;
        this.originTranslateY = originTranslateY;
        this.newScaleX = newScaleX;
        this.originScaleX = originScaleX;
        this.newScaleY = newScaleY;
        this.originScaleY = originScaleY;
    }

    @Override
    public final boolean update(float progress) {
        View view = this.cropView.imageView;
        if (view != null) {
            float startX = this.originTranslateX;
            // x = start + (0 - start) * progress. For example, start 40 at progress 0.25 gives 30.
            view.setX(((0.0f - startX) * progress) + startX);
            View view2 = this.cropView.imageView;
            float startY = this.originTranslateY;
            view2.setY(((0.0f - startY) * progress) + startY);
            float targetScaleX = this.newScaleX;
            // An infinite target scale leaves that axis's scale untouched. A finite target of 2
            // from an original of 1 gives 1.5 at progress 0.5.
            if (targetScaleX != Float.POSITIVE_INFINITY && targetScaleX != Float.NEGATIVE_INFINITY) {
                this.cropView.imageView.setScaleX(((targetScaleX - this.originScaleX) * progress) + this.originScaleX);
            }
            float targetScaleY = this.newScaleY;
            if (targetScaleY != Float.POSITIVE_INFINITY && targetScaleY != Float.NEGATIVE_INFINITY) {
                this.cropView.imageView.setScaleY(((targetScaleY - this.originScaleY) * progress) + this.originScaleY);
            }
        }
        // Always returns false.
        return false;
    }
}
