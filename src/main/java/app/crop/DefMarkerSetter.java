/*
 * When run on any thread, posts a second task through MainThreadExecutor, so setDefMarker is
 * called on the map view from the main thread with the stored marker.
 */
package app.crop;

import app.device.MainThreadExecutor;

public final class DefMarkerSetter implements Runnable {

    public final ZoomMapView host;
    public final String marker;

    @Override
    public final void run() {
        MainThreadExecutor.post(new Runnable() {
            @Override
            public final void run() {
                DefMarkerSetter.this.host.setDefMarker(DefMarkerSetter.this.marker);
            }
        });
    }

    public DefMarkerSetter(ZoomMapView host, String marker) {
        this.host = host;
        this.marker = marker;
    }
}
