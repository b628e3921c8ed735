/*
 * Shows media through a MediaPlayer2 child. bind turns the mainUrl entry into sourceUri: a Uri for
 * http or https addresses, or for any other string a path inside the cached copy of the
 * htmlResource archive. onShow creates the player with PlayerInitializer when needed and loads the
 * source unless layout is pending. onReady loads the source again once the player exists and
 * drawing is ready. Player creation, loading and removal run on the main thread, either directly
 * or by posting to the view.
 */
package app.crop;

import app.device.AssetFiles;

import viewer.MediaPlayer2;

import reporting.ErrorReporter;

import datasource.FileDataSource;

import com.dratazo.sdk.core.ui.manager.RenderManager;

import action.ActionResult;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;

public final class MediaContentView extends MeasuredMapView {
   public MediaPlayer2 player;
   /**
    * Holds a String file path or a Uri, or null when bind found no source.
    */
   public Comparable sourceUri;

   public MediaContentView(Context context) {
      super(context);
      this.player = null;
      this.sourceUri = null;
   }

   @Override
   public final void onHide() {
      super.onHide();
      Runnable remover = new Runnable() {
         @Override
         public final void run() {
            MediaContentView view = MediaContentView.this;
            if (view.player != null) {
               PlayerRemover playerRemover = new PlayerRemover(view);
               if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                  playerRemover.run();
               } else {
                  view.post(playerRemover);
               }
            }

         }
      };
      if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
         remover.run();
      } else {
         this.post(remover);
      }

   }

   @Override
   public final ActionResult bind(RenderManager manager, String id, Map data) {
      super.bind(manager, id, data);

      try {
         Object mainUrl = this.data.get("mainUrl");
         if (mainUrl instanceof String) {
            if (!URLUtil.isHttpsUrl((String)mainUrl) && !URLUtil.isHttpUrl((String)mainUrl)) {
               // A relative path resolves inside the cached archive: a data value ending in
               // name-extract/ becomes name.zip, and mainUrl is appended after a slash.
               Object resourcePath = ((Map)this.data.get("htmlResource")).get("data");
               if (resourcePath instanceof String && mainUrl instanceof String) {
                  String path = (String)resourcePath;
                  this.sourceUri = AssetFiles.getCachedPath(path.replace("-extract/", ".zip")) + "/" + mainUrl;
               }
            } else {
               this.sourceUri = Uri.parse((String)mainUrl);
            }
         }
      } catch (Exception e) {
         // Any failure, such as a missing htmlResource, leaves no source, so onShow creates no
         // player.
         this.sourceUri = null;
      }

      return null;
   }

   @Override
   public final boolean dispatchTouchEvent(MotionEvent event) {
      return !this.getUserInteraction() ? false : super.dispatchTouchEvent(event);
   }

   /**
    * Plays a String or File source through a FileDataSource. A Uri is downloaded on a new thread
    * by UrlDownloadTask, named after the text following the last slash, for example clip.mp4. Does
    * nothing without a player or a source.
    */
   public final void loadMedia(final Object source) {
      Runnable loader = new Runnable() {
         @Override
         public final void run() {
            MediaContentView view = MediaContentView.this;
            MediaPlayer2 player = view.player;
            if (player != null) {
               Object value = source;
               if (value != null) {
                  try {
                     if (value instanceof String) {
                        player.new Playback(new FileDataSource(new File((String)source))).play();
                        return;
                     }

                     if (value instanceof File) {
                        player.new Playback(new FileDataSource((File)value)).play();
                        return;
                     }

                     if (value instanceof Uri) {
                        String url = value.toString();
                        String fileName = url.substring(url.lastIndexOf(47) + 1);
                        Context context = view.getContext();
                        (new Thread(new UrlDownloadTask(view, context, fileName, url))).start();
                     }
                  } catch (Exception e) {
                     // Errors while starting playback are logged.
                     ErrorReporter.getInstance().reportError(e);
                  }
               }
            }

         }
      };
      if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
         loader.run();
      } else {
         this.post(loader);
      }

   }

   @Override
   public final void onShow() {
      super.onShow();
      // Off the main thread, the initializer is posted before the loader, so the loader finds the
      // player already set.
      if (this.player == null && this.sourceUri != null) {
         PlayerInitializer initializer = new PlayerInitializer(this);
         if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            initializer.run();
         } else {
            this.post(initializer);
         }
      }

      // While layout is pending, loading waits for onReady.
      if (!this.layoutPending) {
         this.loadMedia(this.sourceUri);
      }

   }

   @Override
   public final void onReady() {
      // Loads only once the player exists and readyToDraw is set.
      if (this.player != null && this.readyToDraw) {
         this.loadMedia(this.sourceUri);
      }

   }
}
