package app.map;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import geo.BoundingBox;
import geo.LatLng;
import map.GeometryMath;
import map.MapView;

/**
 * Class that computes the mapping transitions between view pixels and lat/lon coordinates,
 * effectively being the view's projection
 */
public final class MapProjector {
    /**
     * The size in pixels of the underlying map tiles
     * <p>
     * Default: 256
     */
    public static int TILE_SIZE = 256;

    public final Rect viewRect;
    public final Rect rotatedRect;
    public final float orientation;
    public final float zoom;

    public final Matrix rotationMatrix;

    public int centerX;
    public int centerY;
    public int halfTileSize;

    public BoundingBox bounds;

    public MapView mapView = null;

    /**
     * Reads size, zoom, scroll and orientation once, so later map changes need a new projector.
     */
    public MapProjector(MapView map) {
        rotationMatrix = new Matrix();

        mapView = map;

        // Cache some frequently requested variables
        this.centerX = map.getMeasuredWidth() >> 1;
        this.centerY = mapView.getMeasuredHeight() >> 1;
        this.zoom = mapView.getZoomLevel(false);
        // This is half the world pixel size at this zoom. Centred pixel coordinates subtract it,
        // so lat/lon 0,0 lands on pixel 0,0.
        this.halfTileSize = MapProjector.tileSizeAtZoom(zoom) >> 1;

        final int pixelX = map.getScrollX();
        final int pixelY = map.getScrollY();

        // View rect centered on the current scroll position
        Rect bounds = new Rect();
        int halfWidth = mapView.getMeasuredWidth() >> 1;
        int halfHeight = mapView.getMeasuredHeight() >> 1;
        // The scroll position is the centre. Scroll 500,300 in an 800x600 view gives
        // 100,0,900,600. An odd width loses one pixel to the shift.
        bounds.set(pixelX - halfWidth, pixelY - halfHeight, pixelX + halfWidth, pixelY + halfHeight);
        this.viewRect = bounds;

        // Only orientations that are not multiples of 180 take the rotated path.
        if(mapView.getMapOrientation() % 180.0F != 0.0F) {
            PointF scrollPoint = mapView.getScrollPoint();
            // The orientation field is still unset here, so the map's orientation is read directly
            this.rotatedRect = GeometryMath.getBoundingBoxForRotatedRect(bounds, scrollPoint.x, scrollPoint.y, mapView.getMapOrientation(), null);
        }
        else {
            this.rotatedRect = bounds;
        }

        RectF viewRect = new RectF(rotatedRect);
        android.graphics.Matrix transformMatrix = mapView.getInversedTransformMatrix();
        transformMatrix.mapRect(viewRect);

        // Pre-build the rotation matrix
        this.orientation = mapView.getMapOrientation();

        // Rotation that undoes the map orientation around the view center
        rotationMatrix.setRotate(-this.orientation, centerX, centerY);
    }

    /**
     * Converts the provided location to a pixel coordinate offset by half the map size.
     * <p>
     * Note: Centering on the view is handled in {@link #adjustForCenter(PointF, PointF)}.
     *
     *
     * @param latLng a location of the map's coordinate type
     * @param outPoint an optional return value to reuse
     * @return returns a mutated PointF representing the pixel coordinate
     */
    public final PointF latLngToPixelPoint(LatLng latLng, PointF outPoint) {
        LatLng point = latLng;
        return latLonToCenteredPixel(point.latitude,
                                     point.longitude,
                                     this.zoom, outPoint);
    }

    /**
     * Converts the provided pixel coordinate to the equivalent latitude/longitude values.
     *
     *
     * @param x a pixel coordinate relative to the view rect
     * @param y a pixel coordinate relative to the view rect
     * @return returns a LatLng value
     */
    public final LatLng screenToLatLng(float x, float y) {
        // Adding halfTileSize undoes the centring shift, turning view-relative input into world
        // pixels. The int casts truncate fractions toward zero.
        int translation = halfTileSize;

        // Remove any unwanted translation and adjust for the map's translation
        int pixelX = viewRect.left + (int) x + translation;
        int pixelY = viewRect.top + (int) y + translation;

        // Translate the top left tile corner pixel to it's corresponding latLng
        return pixelToLatLng(pixelX, pixelY, this.zoom);
    }

    /**
     * Writes into outPoint when given. At tile size 256, longitude 0 gives x 128, which is then
     * shifted to 0.
     */
    public static PointF latLonToCenteredPixel(double latitude,
                                               double longitude,
                                               float zoom,
                                               PointF outPoint) {
        PointF result = outPoint != null ? outPoint : new PointF();

        int tileSize = MapProjector.tileSizeAtZoom(zoom);

        // Convert to scaled pixel coordinate
        latLonToPixel(latitude, longitude, zoom, result);

        float halfTileSize = -(tileSize >> 1);
        result.offset(halfTileSize, halfTileSize);

        return result;
    }

    public static PointF latLonToPixel(double latitude,
                                       double longitude,
                                       float zoom,
                                       PointF outPoint) {
        double normalizedX;
        double normalizedY;
        float tileSize;
        double maxPixelX;
        double maxPixelY;

        // Normalize
        latitude = MapProjector.wrapToRange(latitude, -90, 90, 180);
        // Latitude wraps rather than folding over the pole, so 100 becomes -80.
        longitude = MapProjector.wrapToRange(longitude, -180, 180, 360);

        PointF result = outPoint != null ? outPoint : new PointF();

        // Find horizontal and vertical globalPixelCoordinate-map pixel ratio
        latitude = MapProjector.clamp(latitude, -85.05112878, 85.05112878);
        normalizedX = (MapProjector.clamp(longitude, -180, 180) + 180) / 360;
        normalizedY = latitude * Math.PI / 180;
        // Gives a 0..1 value with the top at 0. Latitude 0 gives 0.5.
        normalizedY = 0.5 - Math.log((1 + Math.sin(normalizedY)) / (1 - Math.sin(normalizedY))) / (4 * Math.PI);

        // Calculate global pixel coordinate
        tileSize = MapProjector.tileSizeAtZoom(zoom);

        // The maximum is tileSize - 1, so longitude 180 maps to the last pixel. At 256 that is
        // 255.
        maxPixelX = (tileSize - 1);
        maxPixelY = (tileSize - 1);

        result.x = (float) MapProjector.clamp(normalizedX * tileSize, 0, maxPixelX);
        result.y = (float) MapProjector.clamp(normalizedY * tileSize, 0, maxPixelY);

        return result;
    }

    /**
     * Converts the corners of the provided bounding box at the given zoom
     * and outputs the corresponding RectF, offset by half the map size.
     */
    public static RectF boundsToPixelRect(BoundingBox viewBounds, float zoom, RectF outRect) {
        RectF r = outRect != null ? outRect : new RectF();

        final int translation = tileSizeAtZoom(zoom) >> 1;

        PointF topLeft = latLonToPixel(viewBounds.latNorth, viewBounds.lonWest, zoom, null);
        PointF botRight = latLonToPixel(viewBounds.latSouth, viewBounds.lonEast, zoom, null);
        r.set(topLeft.x, topLeft.y, botRight.x, botRight.y);
        r.offset(-translation, -translation);
        return r;
    }

    /**
     * Wraps the provided {@code value}, keeping it bound
     * between {@code minValue} and {@code maxValue}.
     *
     * @param value      the data value to wrap
     * @param minValue   the minimum value of the interval
     * @param maxValue   the maximum value of the interval
     * @param interval   wrapping interval length
     * @return the wrapped data value within the given interval
     */
    public static double wrapToRange(double value, double minValue, double maxValue, double interval) {
        if (minValue > maxValue) {
            throw new IllegalArgumentException("minValue must be smaller than maxValue: "
                    + minValue + ">" + maxValue);
        }
        // The interval may exceed max - min by up to 1, so inclusive ranges like 0..255 can use
        // interval 256.
        if (interval > (maxValue - minValue) + 1) {
            throw new IllegalArgumentException("interval must be equal or smaller than maxValue-minValue: "
                    + "min: " + minValue + " max:" + maxValue +  " int:" + interval);
        }

        double _value = value;

        // Takes one step per interval, so far-off values loop many times. NaN falls through
        // unchanged, and infinity never leaves the loop.
        while (_value < minValue) {
            _value += interval;
        }
        while (_value > maxValue) {
            _value -= interval;
        }

        return _value;
    }

    public static double clamp(double x, double minValue, double maxValue) {
        return Math.min(Math.max(x, minValue), maxValue);
    }

    /**
     * Inverse of latLonToPixel, taking uncentred world pixels. Both axes wrap by one world width,
     * so at 256, x = 300 becomes 44.
     */
    public static LatLng pixelToLatLng(double x, double y, float zoom) {
        double pixX;
        double pixY;
        double tileSize = tileSizeAtZoom(zoom);
        double maxPixelX = (tileSize - 1);
        double maxPixelY = (tileSize - 1);
        final double minPixelX = 0;
        final double minPixelY = 0;

        // Wrap the pixel coordinates back into the map's pixel range, if necessary.
        x = wrapToRange(x, minPixelX, maxPixelX, tileSize);
        y = wrapToRange(y, minPixelY, maxPixelY, tileSize);

        // Constrain to the range and convert from pixel space to normalized world coordinates
        x = clamp(x, minPixelX, maxPixelX);
        y = clamp(y, minPixelY, maxPixelY);

        pixX = (x / tileSize) - 0.5;
        pixY = 0.5 - (y / tileSize);

        // pixY 0 gives latitude 0. Longitude is linear, with x = 0 giving -180.
        double latitude = 90 - (360 * Math.atan(Math.exp((-pixY * 2 * Math.PI))) / Math.PI);
        double longitude = 360 * (pixX);

        return new LatLng(latitude, longitude);
    }

    /**
     * Uses the public, non-final TILE_SIZE, so changing it alters every conversion. The result is
     * truncated to int.
     */
    public static int tileSizeAtZoom(float zoom) {
        return (int) (TILE_SIZE * Math.pow(2, zoom));
    }

    /**
     * Adjusts the provided coordinate (usually provided from {@link #latLonToPixel(double, double, float, PointF)})
     * by the required translation to account for the current center of the view (x,y) value.
     * <p>
     * The returned value is a screen coordinate corresponding to the provided input latitude/longitude
     * pixel coordinates.
     *
     * @param inputCoordinate the provided latLon pixel coordinate that needs to be adjusted
     * @param outCoordinate an optional variable to assign the return mutation on
     * @return returns the adjusted coordinate value
     */
    public final PointF adjustForCenter(final PointF inputCoordinate, final PointF outCoordinate) {
        PointF result = outCoordinate != null ? outCoordinate : new PointF();

        result.set(inputCoordinate);

        // This is the view centre minus the scroll centre. centerX 400 with scroll x 500 gives dX
        // -100.
        float dX = this.centerX - this.viewRect.exactCenterX();
        float dY = this.centerY - this.viewRect.exactCenterY();

        result.offset(dX, dY);

        return result;
    }
}
