// Stand-in for the legacy Mapbox Android SDK's MapView (the SDK is not served here): draws the
// tiles of its layers in Web Mercator at a fractional zoom, pans with one finger, zooms with two,
// keeps to a scrollable area, and tells its listeners after each move. The scroll position is the
// view centre in world pixels measured from the map centre (lat/lon 0,0), as the app's projection
// expects. Only the members the app calls.
package map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import java.util.ArrayList;

import geo.BoundingBox;
import geo.LatLng;
import layers.MapLayer;
import tiles.MapController;

public class MapView extends FrameLayout {
    public static final int TILE_SIZE = 256;

    public final MapController controller = new MapController(this);
    public final ArrayList<MapListener> listeners = new ArrayList<>();
    public final TilesOverlay overlay = new TilesOverlay();
    public boolean userInteraction = true;
    public MapLayer[] tileSources = new MapLayer[0];
    public BoundingBox scrollableAreaLimit = null;
    public float zoom = 0;
    public float minZoom = 0;
    public float maxZoom = 22;
    private final ScaleGestureDetector scaleDetector;
    private float lastX, lastY;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /** What shows under tiles that are not there: a background and a grid. */
    public static final class TilesOverlay {
        public static Bitmap loadingTile = null;
        public boolean drawLoadingTile = true;
        public int loadingBackgroundColor = Color.rgb(216, 208, 208);
        public int loadingLineColor = Color.rgb(200, 192, 192);
        public final Paint loadingPaint = new Paint();
    }

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(zoom + (float) (Math.log(detector.getScaleFactor()) / Math.log(2)), null, null);
                return true;
            }
        });
    }

    public static double worldSize(float zoom) {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    /** World pixel from the map centre. */
    public static PointF toPixel(double lat, double lon, float zoom) {
        double size = worldSize(zoom);
        lat = Math.max(-85.05112878, Math.min(85.05112878, lat));
        double sin = Math.sin(lat * Math.PI / 180);
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return new PointF((float) ((lon / 360) * size), (float) ((y - 0.5) * size));
    }

    public static LatLng toLatLng(double x, double y, float zoom) {
        double size = worldSize(zoom);
        double lat = 90 - 360 * Math.atan(Math.exp(2 * Math.PI * (y / size))) / Math.PI;
        return new LatLng(lat, 360 * x / size);
    }

    public void setTileSource(MapLayer[] layers) {
        tileSources = layers == null ? new MapLayer[0] : layers;
        invalidate();
    }

    public MapLayer[] getTileSources() {
        return tileSources;
    }

    public void setScrollableAreaLimit(BoundingBox limit) {
        scrollableAreaLimit = limit;
        moveBy(0, 0);
    }

    public void setMinZoomLevel(float value) {
        minZoom = value;
    }

    public void setMaxZoomLevel(float value) {
        maxZoom = value;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public float getZoomLevel() {
        return zoom;
    }

    public float getZoomLevel(boolean whole) {
        return whole ? (float) Math.floor(zoom) : zoom;
    }

    public MapController getController() {
        return controller;
    }

    public TilesOverlay getMapOverlay() {
        return overlay;
    }

    /**
     * Always 0, as this view never turns; the SDK's map can be rotated and reports that angle
     * here.
     */
    public float getMapOrientation() {
        return 0;
    }

    public PointF getScrollPoint() {
        return new PointF(getScrollX(), getScrollY());
    }

    /**
     * An identity matrix, which fits a map that never turns; the SDK's matrix undoes the map's
     * rotation.
     */
    public Matrix getInversedTransformMatrix() {
        return new Matrix();
    }

    /** The area shown, or null before the view has a size. */
    public BoundingBox getBoundingBox() {
        if (getWidth() == 0 || getHeight() == 0) return null;
        LatLng nw = toLatLng(getScrollX() - getWidth() / 2.0, getScrollY() - getHeight() / 2.0, zoom);
        LatLng se = toLatLng(getScrollX() + getWidth() / 2.0, getScrollY() + getHeight() / 2.0, zoom);
        return new BoundingBox(nw.latitude, se.longitude, se.latitude, nw.longitude);
    }

    /** Zooms about the view centre, within the zoom range. */
    public void setZoom(float value, LatLng center, PointF pivot) {
        float z = Math.max(minZoom, Math.min(maxZoom, value));
        double scale = Math.pow(2, z - zoom);
        int x = (int) Math.round(getScrollX() * scale);
        int y = (int) Math.round(getScrollY() * scale);
        zoom = z;
        scrollTo(x, y);
        if (center != null) centerOn(center);
        moveBy(0, 0);
        for (MapListener listener : new ArrayList<>(listeners)) listener.onZoom(new MapListener.ZoomEvent(this, zoom));
    }

    public void centerOn(LatLng point) {
        PointF p = toPixel(point.latitude, point.longitude, zoom);
        scrollTo(Math.round(p.x), Math.round(p.y));
        moveBy(0, 0);
    }

    /** Shows the whole box, as large as the zoom range allows. */
    public void zoomToBoundingBox(BoundingBox box, boolean regionFit, boolean animated, boolean userAction) {
        PointF nw = toPixel(box.latNorth, box.lonWest, 0);
        PointF se = toPixel(box.latSouth, box.lonEast, 0);
        double w = Math.max(1e-9, Math.abs(se.x - nw.x));
        double h = Math.max(1e-9, Math.abs(se.y - nw.y));
        int width = getWidth() > 0 ? getWidth() : TILE_SIZE;
        int height = getHeight() > 0 ? getHeight() : TILE_SIZE;
        setZoom((float) (Math.log(Math.min(width / w, height / h)) / Math.log(2)), box.getCenter(), null);
    }

    /** Moves by pixels, kept inside the scrollable area, and tells the listeners. */
    public void moveBy(int dx, int dy) {
        int x = getScrollX() + dx;
        int y = getScrollY() + dy;
        if (scrollableAreaLimit != null) {
            PointF nw = toPixel(scrollableAreaLimit.latNorth, scrollableAreaLimit.lonWest, zoom);
            PointF se = toPixel(scrollableAreaLimit.latSouth, scrollableAreaLimit.lonEast, zoom);
            x = (int) Math.max(Math.min(nw.x, se.x), Math.min(Math.max(nw.x, se.x), x));
            y = (int) Math.max(Math.min(nw.y, se.y), Math.min(Math.max(nw.y, se.y), y));
        }
        scrollTo(x, y);
        invalidate();
        for (MapListener listener : new ArrayList<>(listeners)) listener.onScroll(new MapListener.ScrollEvent(this));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!userInteraction) return false;
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getPointerCount() > 1) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
            controller.scrollBy(Math.round(lastX - event.getX()), Math.round(lastY - event.getY()), false);
            lastX = event.getX();
            lastY = event.getY();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // The canvas is already moved by the scroll; this puts the scroll point at the centre.
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        int level = (int) Math.floor(zoom);
        float tile = (float) (TILE_SIZE * Math.pow(2, zoom - level));
        int count = 1 << Math.max(0, level);
        double half = worldSize(zoom) / 2;
        int x0 = (int) Math.floor((getScrollX() - getWidth() / 2.0 + half) / tile);
        int y0 = (int) Math.floor((getScrollY() - getHeight() / 2.0 + half) / tile);
        int x1 = (int) Math.floor((getScrollX() + getWidth() / 2.0 + half) / tile);
        int y1 = (int) Math.floor((getScrollY() + getHeight() / 2.0 + half) / tile);
        overlay.loadingPaint.setColor(overlay.loadingBackgroundColor);
        Paint line = new Paint();
        line.setColor(overlay.loadingLineColor);
        line.setStyle(Paint.Style.STROKE);
        for (int x = Math.max(0, x0); x <= Math.min(count - 1, x1); x++) {
            for (int y = Math.max(0, y0); y <= Math.min(count - 1, y1); y++) {
                RectF dst = new RectF((float) (x * tile - half), (float) (y * tile - half), (float) ((x + 1) * tile - half), (float) ((y + 1) * tile - half));
                Bitmap bitmap = null;
                // Each draw reads and decodes its tiles on the UI thread with no cache, unlike the
                // SDK, which loads tiles in the background and caches them.
                for (MapLayer layer : tileSources) {
                    if (level >= layer.minZoom && level <= layer.maxZoom && (bitmap = layer.getTile(level, x, y)) != null) break;
                }
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), dst, paint);
                } else if (overlay.drawLoadingTile) {
                    canvas.drawRect(dst, overlay.loadingPaint);
                    canvas.drawRect(dst, line);
                }
            }
        }
        canvas.restore();
    }
}
