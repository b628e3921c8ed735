/*
 * Detaches the target's player view and clears the field, so a later run finds null and does
 * nothing.
 */
package app.crop;

public final class RemoveTextViewTask implements Runnable {
   public final MediaContentView target;

   @Override
   public final void run() {
      if(this.target.player != null) {
         this.target.removeView(this.target.player);
         this.target.player = null;
      }

   }

   public RemoveTextViewTask(MediaContentView target) {
      this.target = target;
   }
}
