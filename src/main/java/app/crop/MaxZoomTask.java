/*
 * Runnable that passes maxZoom to zoomView.setMaxZoom, handing that call to
 * MainThreadExecutor.post instead of making it on the current thread.
 */
package app.crop;

import app.device.MainThreadExecutor;

public final class MaxZoomTask implements Runnable {
   public final ZoomMapView zoomView;
   public final Number maxZoom;

   public MaxZoomTask(ZoomMapView zoomView, Number maxZoom) {
      this.zoomView = zoomView;
      this.maxZoom = maxZoom;
   }

   @Override
   public final void run() {
      MainThreadExecutor.post(new Runnable() {
         @Override
         public final void run() {
            MaxZoomTask.this.zoomView.setMaxZoom(MaxZoomTask.this.maxZoom);
         }
      });
   }
}
