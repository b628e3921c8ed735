/*
 * Holds a user-scroll flag and passes it to the map view's setIsUserScroll when run, so the call
 * can be posted to run later.
 */
package app.crop;

public final class UserScrollSetter implements Runnable {
    public final ZoomMapView host;
    public final Boolean userScroll;

    @Override
    public final void run() {
        this.host.setIsUserScroll(this.userScroll);
    }

    public UserScrollSetter(ZoomMapView host, Boolean userScroll) {
        this.host = host;
        this.userScroll = userScroll;
    }
}
