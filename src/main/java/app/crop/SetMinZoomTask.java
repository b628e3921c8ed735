/*
 * Applies a minimum zoom to a map view. run forwards the call through MainThreadExecutor, so
 * setMinZoom happens on the main thread whatever thread runs this task.
 */
package app.crop;

import app.device.MainThreadExecutor;

public final class SetMinZoomTask implements Runnable {
    public final ZoomMapView target;
    public final Number minZoom;

    public SetMinZoomTask(ZoomMapView target, Number minZoom) {
        this.target = target;
        this.minZoom = minZoom;
    }

    @Override
    public final void run() {
        MainThreadExecutor.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                target.setMinZoom(minZoom);
            }
        });
    }
}
