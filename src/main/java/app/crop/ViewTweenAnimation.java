/*
 * Tween that moves and scales the owner's imageView by linear interpolation at each progress
 * value. x runs from startX to endX, so startX 0, endX 100 and progress 0.25 give 25; y and both
 * scales follow the same formula.
 */
package app.crop;

import android.view.View;

import app.animation.AnimationTrack;

public final class ViewTweenAnimation extends AnimationTrack.Updater {
   public final float endScaleX;
   public final ImageCropView owner;
   public final float endX;
   public final float endY;
   public final float startScaleX;
   public final float startScaleY;
   public final float startX;
   public final float startY;
   public final float endScaleY;

   @Override
   public final boolean update(float progress) {
      // Nothing changes while imageView is null.
      if (this.owner.imageView != null) {
         float start = this.startX;
         this.owner.imageView.setX((this.endX - start) * progress + start);
         start = this.startY;
         this.owner.imageView.setY(progress * (this.endY - start) + start);
         float end = this.endScaleX;
         // An infinite end scale leaves that axis untouched.
         if (end != Float.POSITIVE_INFINITY && end != Float.NEGATIVE_INFINITY) {
            start = this.startScaleX;
            this.owner.imageView.setScaleX((end - start) * progress + start);
         }

         end = this.endScaleY;
         if (end != Float.POSITIVE_INFINITY && end != Float.NEGATIVE_INFINITY) {
            start = this.startScaleY;
            this.owner.imageView.setScaleY((end - start) * progress + start);
         }
      }

      return false;
   }

   /**
    * The scale arguments come end before start, unlike x and y.
    */
   public ViewTweenAnimation(ImageCropView owner, float startX, float endX, float startY, float endY, float endScaleX, float startScaleX, float endScaleY, float startScaleY) {
      this.owner = owner;
      this.startX = startX;
      this.endX = endX;
      this.startY = startY;
      this.endY = endY;
      this.endScaleX = endScaleX;
      this.startScaleX = startScaleX;
      this.endScaleY = endScaleY;
      this.startScaleY = startScaleY;
   }
}
