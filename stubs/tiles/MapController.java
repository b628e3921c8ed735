// Stand-in for the legacy Mapbox Android SDK's MapController (the SDK is not served here): moves
// its map. Moves are immediate, so there is no animation to stop.
package tiles;

import geo.LatLng;
import map.MapView;

public final class MapController {
    public final MapView mapView;
    public boolean animating = false;

    public MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void scrollBy(int x, int y, boolean animated) {
        mapView.moveBy(x, y);
    }

    /** Centres the map on a point; null leaves it. */
    public void goTo(LatLng point) {
        if (point != null) mapView.centerOn(point);
    }

    public void stopAnimation() {
        animating = false;
    }
}
