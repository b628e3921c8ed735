/*
 * Creates the MediaPlayer2, stores it on the owner and adds it as a child. It is sized to the
 * transform's width and height when both are present, and otherwise matches the parent (-1);
 * MediaContentView runs it on the main thread.
 */
package app.crop;

import viewer.MediaPlayer2;

import android.widget.FrameLayout;

public final class PlayerInitializer implements Runnable {
   public final MediaContentView owner;

   public PlayerInitializer(MediaContentView owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      MediaPlayer2 player = new MediaPlayer2(this.owner.getContext());
      this.owner.player = player;
      FrameLayout.LayoutParams params;
      if (this.owner.transform != null && this.owner.transform.get("width") != null && this.owner.transform.get("height") != null) {
         params = new FrameLayout.LayoutParams(((Number)this.owner.transform.get("width")).intValue(), ((Number)this.owner.transform.get("height")).intValue());
      } else {
         params = new FrameLayout.LayoutParams(-1, -1);
      }

      this.owner.addView(this.owner.player, params);
   }
}
