/*
 * Map layer that links a LocationSource to a MapView and tracks a follow mode. The constructor
 * prepares paints, decodes the location marker and direction arrow bitmaps, and stores the source.
 * stopUpdates unregisters that source from its location manager and schedules a redraw. Any
 * user-initiated pan or zoom, or a touch move, drops followMode to NONE, so following ends as soon
 * as the user moves the map. draw does nothing, and snapTo declines every snap.
 */
package map;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.dratazo.phxG2GzMv.R;

import event.MapListener;
import event.PanEvent;
import event.ZoomEvent;

import graphics.MapCanvas;
import graphics.MapPaint;

import mapview.MapView;

import java.util.LinkedList;

public final class LocationFollower extends ContentLayer implements LayerHost.SnapHandler, MapListener {

    public final MapView mapView;

    public LocationSource locationSource;

    public FollowMode followMode = FollowMode.NONE;

    public enum FollowMode {
        NONE,
        FOLLOW,
        FOLLOW_BEARING
    }

    public LocationFollower(LocationSource locationSource, MapView mapView) {
        Paint bitmapPaint = new MapPaint();
        Paint fillPaint = new MapPaint();
        new LinkedList();
        new PointF();
        new RectF();
        new RectF();
        this.mapView = mapView;
        mapView.getController();
        Context context = mapView.getContext();
        fillPaint.setColor(2003068159);
        fillPaint.setAntiAlias(true);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        new PointF(0.5f, 0.5f);
        new PointF(0.5f, 0.5f);
        BitmapFactory.decodeResource(context.getResources(), R.drawable.location_marker);
        BitmapFactory.decodeResource(context.getResources(), R.drawable.direction_arrow);
        // Detach from any previously attached source before taking the new one
        LocationSource previousSource = this.locationSource;
        if (previousSource != null) {
            previousSource.locationManager.removeUpdates(previousSource);
        }
        this.locationSource = locationSource;
        this.layerType = 2;
    }

    @Override
    public final void onPan(PanEvent panEvent) {
        // Programmatic pans keep the current mode; only user-initiated ones reset it.
        if (panEvent.userInitiated) {
            this.followMode = FollowMode.NONE;
        }
    }

    @Override
    public final void onZoom(ZoomEvent zoomEvent) {
        if (zoomEvent.userInitiated) {
            this.followMode = FollowMode.NONE;
        }
    }

    @Override
    public final void stopUpdates() {
        LocationSource source = this.locationSource;
        // The null check lets stopUpdates run without a source, in which case it only requests a
        // redraw.
        if (source != null) {
            source.locationManager.removeUpdates(source);
        }
        View view = this.mapView;
        if (view != null) {
            // postInvalidate queues the redraw on the UI thread, so it also works when stopUpdates
            // is called from another thread.
            view.postInvalidate();
        }
    }

    @Override
    public final void onTouchEvent(MotionEvent motionEvent) {
        // Action 2 is MotionEvent.ACTION_MOVE: a drag cancels following, while a plain down or up
        // does not.
        if (motionEvent.getAction() == 2) {
            this.followMode = FollowMode.NONE;
        }
    }

    @Override
    public final void draw(MapCanvas canvas, MapView mapView, boolean z) {
    }

    @Override
    public final boolean snapTo(int i, int i2, Point point) {
        return false;
    }
}
