/*
 * Plays a numbered image sequence as a timeline animation. bind reads the asset location,
 * composition name, frame count and image aspect ratio from the bound data. Each other entry point
 * turns its input into a frame index and calls showFrame: animation ticks, seeks by time or frame,
 * percentage or marker property values, and show or property updates. showFrame fires markers,
 * stores currentFrame, reports progress as a percentage and, once readyToDraw is set, loads that
 * frame's file on the main thread into a renderer built on first use. Frame index and time convert
 * into each other through frameCount - 1 and the inherited duration.
 */
package app.crop;

import app.core.EventStringBuilder;

import frames.FrameRenderer;
import frames.PkmFrameRenderer;
import frames.PngFrameRenderer;

import app.device.AssetFiles;
import app.device.DeviceInfo;

import app.properties.PropertySynchronizer;

import com.dratazo.sdk.core.ui.manager.RenderManager;

import playback.PlaybackUtils;

import action.ActionResult;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public final class FrameSequenceView extends TimelineAnimationView {
   /**
    * Index of the last frame passed to showFrame; getCurrentTime falls back to it when the
    * inherited clock reads zero.
    */
   public int currentFrame;
   /**
    * Built on the first frame load once transform is known, and null before that.
    */
   public FrameRenderer frameRenderer;
   public String dataUrl;
   public int frameCount;
   /**
    * Image height divided by width; -1 when bind found a zero dimension, which makes the renderer
    * fill the view on both axes.
    */
   public float aspectRatio;
   public String compositionName;

   public FrameSequenceView(Context context) {
      super(context);
      this.frameRenderer = null;
      this.frameCount = 0;
      this.dataUrl = null;
      this.compositionName = null;
      this.aspectRatio = 1.0F;
      this.setBackgroundColor(0);
   }

   @Override
   public final void onHide() {
      super.onHide();
      // ViewRemover runs on the main thread, directly when already there and otherwise posted to
      // this view's queue.
      ViewRemover remover = new ViewRemover(this);
      if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
         remover.run();
      } else {
         this.post(remover);
      }

   }

   @Override
   public final void updateProperties(Map values) {
      // A previousFrame of -1 makes showFrame draw even when blinded or transparent, and forces
      // the sync report.
      if (this.readyToDraw) {
         this.showFrame(this.currentFrame, -1, false);
      }

      super.updateProperties(values);
   }

   @Override
   public final ActionResult bind(RenderManager manager, String id, Map data) {
      // Only a map under resourceData is parsed, and it must hold urls.data and urls.metadata with
      // a numeric size or the lookups and casts throw; otherwise the fields keep their values.
      Object resourceData = data.get("resourceData");
      if (resourceData instanceof Map) {
         Map resource = (Map)resourceData;
         Map metadata = (Map)((Map)resource.get("urls")).get("metadata");
         Object multi = resource.get("multi");
         this.dataUrl = (String)((Map)resource.get("urls")).get("data");
         this.frameCount = ((Number)metadata.get("size")).intValue();
         this.compositionName = (String)metadata.get("composition");
         // With several images, the first one's size sets the ratio; for example, 1920 wide and
         // 1080 high gives 0.5625.
         if (multi instanceof ArrayList) {
            float width = ((Number)((Map)((ArrayList)resource.get("multi")).get(0)).get("ImageWidth")).floatValue();
            float height = ((Number)((Map)((ArrayList)resource.get("multi")).get(0)).get("ImageHeight")).floatValue();
            this.aspectRatio = height / width;
         } else {
            float width = ((Number)resource.get("ImageWidth")).floatValue();
            float height = ((Number)resource.get("ImageHeight")).floatValue();
            // A zero width or height stores -1 instead of a quotient.
            if (width != 0.0F && height != 0.0F) {
               this.aspectRatio = height / width;
            } else {
               this.aspectRatio = -1.0F;
            }
         }
      }

      // super.bind runs after the fields are set, and null is returned in every case.
      super.bind(manager, id, data);
      return null;
   }

   @Override
   public final boolean dispatchTouchEvent(MotionEvent event) {
      // Touches are swallowed unless user interaction is enabled.
      return !this.getUserInteraction() ? false : super.dispatchTouchEvent(event);
   }

   @Override
   public final void forward(Number frames) {
      // Converts a frame count into time for super.forward: duration 2000 over 50 frames is 40 per
      // frame, so forward(5) passes 200 / 1000 = 0.2.
      float frameDuration = (float)this.duration / this.frameCount;
      super.forward(frameDuration * (float)frames.intValue() / 1000.0F);
   }

   @Override
   public long getCurrentTime() {
      long currentTime = super.getCurrentTime();
      // When the inherited clock reads 0, time comes from the frame: frame 24 of 49 frames with
      // duration 2000 gives 24 * 2000 / 48 = 1000.
      return currentTime == 0L ? this.currentFrame * this.duration / (this.frameCount - 1) : currentTime;
   }

   @Override
   public final void onAnimationTick(ValueAnimator animator) {
      // Scales the animated value by the last frame index and rounds, so 0.5 over 49 frames gives
      // frame 24; it redraws only when the frame changes.
      int frame = Math.round(((Number)animator.getAnimatedValue()).floatValue() * (float)(this.frameCount - 1));
      int previous = this.currentFrame;
      if (frame != previous) {
         this.showFrame(frame, previous, false);
      }

   }

   @Override
   public final void rewind(Number frames) {
      // Uses the same frame-to-time conversion as forward.
      float frameDuration = (float)this.duration / this.frameCount;
      super.rewind(frameDuration * (float)frames.intValue() / 1000.0F);
   }

   @Override
   public final void onShow() {
      super.onShow();
      // Redraws the current frame on show, forced by previousFrame -1.
      if (this.readyToDraw) {
         this.showFrame(this.currentFrame, -1, false);
      }

   }

   /**
    * Does nothing until dataUrl and compositionName are parsed. Markers and sync always run, but
    * the file load only runs when readyToDraw is set.
    */
   public final void showFrame(final int frame, final int previousFrame, boolean seeking) {
      if (this.dataUrl != null && this.compositionName != null) {
         // Loads the frame image; this must run on the main thread because it creates and lays out
         // child views.
         Runnable frameLoader = new Runnable() {
            @Override
            public final void run() {
               FrameSequenceView view = FrameSequenceView.this;
               FrameRenderer renderer = view.frameRenderer;
               String pkmExtension = ".pkm";
               // Creating the renderer waits for transform; while transform is null nothing is
               // drawn, and the next call retries.
               if (renderer == null) {
                  Map properties = view.transform;
                  if (properties != null) {
                     float width = ((Number)properties.get("width")).floatValue();
                     float height = ((Number)view.transform.get("height")).floatValue();
                     float viewRatio = height / width;
                     String firstFramePath = null;
                     // The file extension and the renderer class come from the same GLES3 check:
                     // .pkm with PkmFrameRenderer, otherwise .png with PngFrameRenderer.
                     String extension = DeviceInfo.supportsGles3() ? ".pkm" : ".png";
                     if (view.dataUrl != null && view.compositionName != null) {
                        // The string joined from '/', compositionName and the extension serves as
                        // a format pattern with the frame number as its argument, so the index
                        // reaches the path only through a specifier inside compositionName.
                        // showFrame has already updated currentFrame.
                        firstFramePath = AssetFiles.getCachedPath(view.dataUrl) + String.format(Locale.ENGLISH, EventStringBuilder.join(new StringBuilder("/"), view.compositionName, extension), view.currentFrame);
                     }

                     if (DeviceInfo.supportsGles3()) {
                        view.frameRenderer = new PkmFrameRenderer(view.getContext(), firstFramePath);
                     } else {
                        view.frameRenderer = new PngFrameRenderer(view.getContext(), firstFramePath);
                     }

                     // fit the renderer to the image's aspect ratio and center it
                     float ratio = view.aspectRatio;
                     int layoutHeight;
                     int layoutWidth;
                     if (ratio != -1.0F) {
                        // An image relatively wider than the view spans the full width and is
                        // centered vertically: a 400x400 view with ratio 0.5 gives height 200 at y
                        // 100. Otherwise the image spans the height and is centered horizontally.
                        // -1 means MATCH_PARENT.
                        if (ratio < viewRatio) {
                           layoutHeight = (int)(width * ratio);
                           ((View)view.frameRenderer).setY((height - layoutHeight) / 2.0F);
                           layoutWidth = -1;
                        } else {
                           layoutWidth = (int)(height * 1.0F / ratio);
                           ((View)view.frameRenderer).setX((width - layoutWidth) / 2.0F);
                           layoutHeight = -1;
                        }
                     } else {
                        // With an unknown ratio, the renderer fills the view.
                        layoutWidth = -1;
                        layoutHeight = -1;
                     }

                     view.addView((View)view.frameRenderer, new FrameLayout.LayoutParams(layoutWidth, layoutHeight));
                  }
               }

               FrameSequenceView current = FrameSequenceView.this;
               // Draws when forced by previousFrame -1, or when the view is neither blinded nor
               // fully transparent.
               if (current.frameRenderer != null && (previousFrame == -1 || !current.blinded && current.getAlpha() != 0.0F)) {
                  String extension = !DeviceInfo.supportsGles3() ? ".png" : pkmExtension;
                  String path = AssetFiles.getCachedPath(FrameSequenceView.this.dataUrl) + String.format(Locale.ENGLISH, EventStringBuilder.join(new StringBuilder("/"), FrameSequenceView.this.compositionName, extension), frame);
                  FrameSequenceView.this.frameRenderer.render(path);
               }

            }
         };
         // sendSynchronizationStatus can read currentFrame through getCurrentTime, so it must run after the
         // assignment.
         this.fireMarkers(frame, previousFrame, seeking);
         this.currentFrame = frame;
         this.sendSynchronizationStatus(seeking, previousFrame == -1);
         if (this.readyToDraw) {
            // Runs directly on the main thread, otherwise posts to this view, so view changes
            // happen on the main thread.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
               frameLoader.run();
            } else {
               this.post(frameLoader);
            }
         }

      }
   }

   @Override
   public final void setPropertyValue(String type, float value, boolean immediate) {
      super.setPropertyValue(type, value, immediate);
      // The percentage is clamped to 0..100 only for frames; the markers branch uses the raw
      // value.
      float clamped = Math.max(Math.min(value, 100.0F), 0.0F);
      if (type.equals("frames")) {
         int repeats = this.repeatCount;
         // Frames maps the percentage across all repeats, then wraps into one pass. With 10 frames
         // and repeatCount 1 the span is 20, so 50% gives 50 * 19 / 100 = 9.5; 9.5 modulo 10 is
         // 9.5, truncated to frame 9. An endless loop (-1) counts one pass.
         long extraFrames = repeats != -1 ? repeats * this.frameCount : 0L;
         int count = this.frameCount;
         this.showFrame(Math.min(Math.max(0, (int)(clamped * (count + extraFrames - 1L) / 100.0F % count)), this.frameCount - 1), this.currentFrame, true);
      } else if (type.equals("markers") && this.sortedMarkers.size() > 0) {
         ArrayList markers = this.sortedMarkers;
         // Picks the nearest entry in sortedMarkers by percentage. 50% of 5 markers gives index 2. The
         // value is not clamped here, but the index is.
         this.showFrame(((Number)markers.get(Math.min(Math.max(0, Math.round(value * (markers.size() - 1) / 100.0F)), this.sortedMarkers.size() - 1))).intValue(), this.currentFrame, true);
      }

   }

   public final void updateTime(boolean keepPrevious, long time) {
      super.setCurrentTime(time);
      // While playing, animation ticks choose frames, so only the clock is updated.
      if (!this.getIsPlaying()) {
         int previous = this.currentFrame;
         // Time becomes a frame: time 1000 with duration 2000 over 49 frames gives round(1000 * 48
         // / 2000) = 24.
         double scaled = (double)(super.getCurrentTime() * (long)(this.frameCount - 1));
         double total = (double)this.duration;
         this.currentFrame = (int)Math.round(scaled / total);
         if (this.readyToDraw) {
            int previousFrame;
            // keepPrevious false passes -1, which forces both the draw and the sync report.
            if (!keepPrevious) {
               previousFrame = -1;
            } else {
               previousFrame = previous;
            }

            this.showFrame(this.currentFrame, previousFrame, true);
         }
      }

   }

   public void setAutoStart(Object value) {
      if (value instanceof Number) {
         ((Number)value).intValue();
      } else if (value instanceof Boolean) {
         ((Boolean)value).booleanValue();
      }

   }

   public void setFrame(Number frame) {
      // Clears the sync busy flag, converts the index to time (frame 24 of 49 with duration 2000
      // gives 1000), then seeks with a forced redraw.
      this.getSyncable().busy = false;
      long scaled = frame.intValue() * this.duration;
      this.updateTime(false, scaled / (long)(this.frameCount - 1));
   }

   @Override
   public final boolean sendSynchronizationStatus(boolean seeking, boolean force) {
      PropertySynchronizer syncable = this.getSyncable();
      long currentTime = this.getCurrentTime();
      // An endless loop (repeatCount -1) reports progress within the current pass only.
      long iteration = this.repeatCount != -1 ? this.iteration : 0L;
      long repeats = this.repeatCount != -1 ? this.repeatCount : 0L;
      long duration = this.duration;
      // Percent across all passes: duration 2000, repeatCount 1, iteration 1 and time 1000 give
      // (2000 + 1000) * 100 / 4000 = 75.
      return syncable.propagateValue("frames", (float)((iteration * duration + currentTime) * 100L) / (repeats * duration + duration), seeking, force);
   }

   public void setResourceData(Map data) {
   }

   public int getFrame() {
      return this.currentFrame;
   }

   @Override
   public final boolean isMarkerDue(long marker, long start, long end) {
      // Marker timing is judged in frames, using the last frame index and repeatCount.
      return PlaybackUtils.isMarkerDue(marker, start, end, this.frameCount - 1, this.repeatCount);
   }

   @Override
   public void setCurrentTime(long time) {
      // External time changes go through updateTime with the previous frame kept, so the draw is
      // not forced.
      this.updateTime(true, time);
   }
}
