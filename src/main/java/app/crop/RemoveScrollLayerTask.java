/*
 * Reverses ShowScrollLayerTask: it detaches the overlay from the map widget, then clears the
 * overlay and bounds-provider references held by the widget.
 */
package app.crop;

public final class RemoveScrollLayerTask implements Runnable {
    public final MapWidget target;

    public RemoveScrollLayerTask(MapWidget target) {
        this.target = target;
    }

    @Override
    public final void run() {
        MapWidget target = this.target;
        target.removeView(target.mapView);
        target.mapView = null;
        target.boundsProvider = null;
    }
}
