// Stand-in for the legacy Mapbox Android SDK's LatLng (the SDK is not served here).
package geo;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
