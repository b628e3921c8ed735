/*
 * Orders draggable views by how close the area of their bounding box is to targetArea, nearest
 * first. When two views are equally close, the one whose box overlaps the reference view's box
 * more comes first. Views equal on both counts compare as 0.
 */
package app.crop;

import android.graphics.Rect;

import java.util.Comparator;

public final class MarkerAreaComparator implements Comparator {
   public final DraggableView reference;
   public final int targetArea;

   public MarkerAreaComparator(DraggableView reference, int targetArea) {
      super();
      this.reference = reference;
      this.targetArea = targetArea;
   }

   @Override
   public final int compare(Object a, Object b) {
      ShadowLayout first = (DraggableView) a;
      ShadowLayout second = (DraggableView) b;
      Rect firstBox = first.getBoundingBox();
      Rect secondBox = second.getBoundingBox();
      // Example: with target 100, a 10x12 box gives |100 - 120| = 20 and a 9x9 box gives |100 -
      // 81| = 19, so the 9x9 box sorts first.
      int firstDiff = Math.abs(this.targetArea - firstBox.width() * firstBox.height());
      int secondDiff = Math.abs(this.targetArea - secondBox.width() * secondBox.height());
      int result;
      if (firstDiff < secondDiff) {
         result = -1;
      } else if (firstDiff <= secondDiff) {
         // Same distance to the target area: the larger overlap with the reference comes first.
         Rect referenceBox = this.reference.getBoundingBox();
         Rect firstOverlap = overlap(referenceBox, firstBox);
         Rect secondOverlap = overlap(referenceBox, secondBox);
         int firstOverlapArea = firstOverlap.width() * firstOverlap.height();
         // Equal overlaps give 0.
         result = Integer.compare(secondOverlap.width() * secondOverlap.height(), firstOverlapArea);
      } else {
         result = 1;
      }

      return result;
   }

   /** The intersection of a and b; empty when they do not meet. */
   static Rect overlap(Rect a, Rect b) {
      // new Rect() starts at all zeros and setIntersect only writes it when the rects meet, so a
      // miss yields an overlap area of 0.
      Rect result = new Rect();
      result.setIntersect(a, b);
      return result;
   }
}
