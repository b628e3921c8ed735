/*
 * A deferred setter that passes the captured user-zoom flag to the map view's setIsUserZoom on the
 * thread that runs the task.
 */
package app.crop;

public final class SetUserZoomTask implements Runnable {
    public final ZoomMapView target;
    public final Boolean userZoom;
    public SetUserZoomTask(ZoomMapView target, Boolean userZoom) {
        this.target = target;
        this.userZoom = userZoom;
    }

    @Override
    public final void run() {
        target.setIsUserZoom(userZoom);
    }
}
