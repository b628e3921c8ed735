// Stand-in for the legacy Mapbox Android SDK's map listener (the SDK is not served here): told
// after the map moved or zoomed.
package map;

public interface MapListener {
    void onScroll(ScrollEvent event);

    void onZoom(ZoomEvent event);

    final class ScrollEvent {
        public final MapView source;

        public ScrollEvent(MapView source) {
            this.source = source;
        }
    }

    final class ZoomEvent {
        public final MapView source;
        public final float zoom;

        public ZoomEvent(MapView source, float zoom) {
            this.source = source;
            this.zoom = zoom;
        }
    }
}
