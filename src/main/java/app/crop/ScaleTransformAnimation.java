/*
 * Animation updater that moves the target's zoom view along a straight line between two scale and
 * offset states as progress changes. Each update hands moveTo the scale and the two offsets
 * divided by that scale.
 */
package app.crop;

import app.animation.AnimationTrack;

public final class ScaleTransformAnimation extends AnimationTrack.Updater {
   public final ZoomMapView target;
   public final float toX;
   public final float fromX;
   public final float toY;
   public final float fromY;
   public final float toZ;
   public final float fromZ;

   @Override
   public final boolean update(float progress) {
      // Progress 0 yields the to* values and progress 1 the from* values; e.g. toX 1, fromX 2,
      // progress 0.5 gives scale 1.5.
      float scale = (this.fromX - this.toX) * progress + this.toX;
      float y = (this.fromY - this.toY) * progress + this.toY;
      float z = (this.fromZ - this.toZ) * progress + this.toZ;
      this.target.zoomView.moveTo(scale, y / scale, z / scale, false);
      // Returns false on every call.
      return false;
   }

   public ScaleTransformAnimation(ZoomMapView target, float toX, float fromX, float toY, float fromY, float toZ, float fromZ) {
      this.target = target;
      this.toX = toX;
      this.fromX = fromX;
      this.toY = toY;
      this.fromY = fromY;
      this.toZ = toZ;
      this.fromZ = fromZ;
   }
}
