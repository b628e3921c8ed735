// Stand-in for the legacy Mapbox Android SDK's BoundingBox (the SDK is not served here): an area
// of the map in degrees.
package geo;

public final class BoundingBox {
    public final double latNorth;
    public final double lonEast;
    public final double latSouth;
    public final double lonWest;

    public BoundingBox(double north, double east, double south, double west) {
        this.latNorth = north;
        this.lonEast = east;
        this.latSouth = south;
        this.lonWest = west;
    }

    public LatLng getCenter() {
        return new LatLng((latNorth + latSouth) / 2, (lonEast + lonWest) / 2);
    }
}
