/*
 * Wraps a map view and syncs its zoom and scroll position, as 0..100 percentages, through a
 * PropertySynchronizer. sendSynchronizationStatus turns the current zoom level and visible box
 * into percentages, and setPropertyValue applies incoming percentages back to the map and also
 * selects markers. While values keep arriving, the synchronizer stays marked busy;
 * ZoomIdleResetTask clears that flag once 100 ms pass with no new value. The map view is set up
 * and removed by tasks that run inline on the main thread and are posted to it from any other
 * thread.
 */
package app.crop;

import android.content.Context;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;

import geo.BoundingBox;
import view.gesture.GestureBlockingView;
import layers.MapLayer;
import app.map.MapProjector;
import app.properties.PropertySynchronizer;
import app.sync.Syncable;
import tiles.MapController;
import map.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class MapWidget extends ShadowLayout implements Syncable {

    /**
     * updateProperties and onShow run ShowScrollLayerTask only while this is null, and unload runs
     * RemoveScrollLayerTask only while it is set.
     */
    public GestureBlockingView mapView = null;
    /**
     * Its boundingBox is the full extent that the x and y percentages are measured against; a null
     * box stops x and y from being synced.
     */
    public MapLayer boundsProvider = null;
    public PropertySynchronizer syncableCache = null;
    /**
     * Time of the last applied sync value, or -1 when no idle check is pending; a value of -1
     * makes setPropertyValue schedule a new ZoomIdleResetTask.
     */
    public long lastTouchTime = -1;
    public String defaultMarker = null;
    public String selectedMarker = null;
    /**
     * Zoom bounds used to map the zoom level to and from 0..100; setMinZoom and setMaxZoom restore
     * these defaults on null.
     */
    public Number minZoom = 0;
    public Number maxZoom = 18;
    /**
     * Marker keys in marker-name order; the markers percentage picks an index in this list.
     */
    public ArrayList markerNames = new ArrayList();

    public MapWidget(Context context) {
        super(context);
    }

    @Override
    public final boolean sendSynchronizationStatus(boolean internal, boolean force) {
        MapView view = this.mapView;
        boolean flag2 = true;
        boolean changed = false;
        // With no map view the method propagates nothing and reports no change.
        if (view != null) {
            PointF pointf2 = null;
            PointF pointf3;
            PointF pointf4;
            PointF pointf5;
            // Pixel corners at the current zoom: pointf2 and pointf5 are the north-west and
            // south-east corners of the full bounds, pointf3 and pointf4 those of the visible box.
            BoundingBox boundingbox = boundsProvider.boundingBox;
            BoundingBox boundingbox1 = view.getBoundingBox();
            float f = this.mapView.getZoomLevel();
            if (boundingbox == null || boundingbox1 == null) {
                pointf3 = null;
                pointf4 = null;
                pointf5 = null;
            } else {
                pointf2 = MapProjector.latLonToPixel(boundingbox.latNorth, boundingbox.lonWest, f, null);
                pointf5 = MapProjector.latLonToPixel(boundingbox.latSouth, boundingbox.lonEast, f, null);
                pointf3 = MapProjector.latLonToPixel(boundingbox1.latNorth, boundingbox1.lonWest, f, null);
                pointf4 = MapProjector.latLonToPixel(boundingbox1.latSouth, boundingbox1.lonEast, f, null);
            }
            Number min = this.minZoom;
            if (min != null) {
                // The zoom scale runs from min+0.99 to max+0.99. With min 0, max 18 and zoom 10,
                // the value is (10-0.99)*100/18, about 50.1.
                float minLevel = min.floatValue() + 0.99f;
                if (getSyncable().propagateValue("zoom", (f - minLevel) * 100.0f / (maxZoom.floatValue() + 0.99f - minLevel), internal, force)) {
                    changed = true;
                }
            }
            if (pointf2 != null && pointf5 != null && pointf3 != null && pointf4 != null) {
                // x is the visible left edge's distance from the bounds' left, as a percentage of
                // the scrollable width (bounds width minus visible width). With bounds 0..1000 px
                // and view 200..600 px, this gives 200*100/600, about 33.3.
                if (getSyncable().propagateValue("x", (((pointf3.x - pointf2.x) * 100.0f) / ((pointf5.x - pointf2.x) - (pointf4.x - pointf3.x))), internal, force)) {
                    changed = true;
                }
                // y is inverted, so a visible top at the bounds' top reports 100. A changed y
                // returns true at once.
                if (getSyncable().propagateValue("y", 100.0f - (((pointf3.y - pointf2.y) * 100.0f) / ((pointf5.y - pointf2.y) - (pointf4.y - pointf3.y))), internal, force)) {
                    return flag2;
                }
            }
            // Reached when y did not change or could not be computed; the result then reports
            // whether zoom or x changed.
            flag2 = changed;
        } else {
            flag2 = false;
        }
        return flag2;
    }

    @Override
    public final void updateProperties(Map map) {
        super.updateProperties(map);
        // Nothing happens before readyToDraw. After that, the map view is created if missing and
        // then tiles are loaded, both on the UI thread and in that order.
        if (readyToDraw) {
            if (mapView == null) {
                ShowScrollLayerTask showScrollLayerTask = new ShowScrollLayerTask(this);
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    showScrollLayerTask.run();
                } else {
                    post(showScrollLayerTask);
                }
            }
            MapTileLoader mapTileLoader = new MapTileLoader(this);
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                mapTileLoader.run();
            } else {
                post(mapTileLoader);
            }
        }
    }

    @Override
    public final void onShow() {
        super.onShow();
        // Same sequence as updateProperties, gated on pendingRender instead of readyToDraw.
        if (pendingRender) {
            if (mapView == null) {
                ShowScrollLayerTask showScrollLayerTask = new ShowScrollLayerTask(this);
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    showScrollLayerTask.run();
                } else {
                    post(showScrollLayerTask);
                }
            }
            MapTileLoader mapTileLoader = new MapTileLoader(this);
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                mapTileLoader.run();
            } else {
                post(mapTileLoader);
            }
        }
    }

    @Override
    public final void unload() {
        super.unload();
        // Removal is needed only when a map view exists.
        if (mapView != null) {
            RemoveScrollLayerTask removeScrollLayerTask = new RemoveScrollLayerTask(this);
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                removeScrollLayerTask.run();
            } else {
                post(removeScrollLayerTask);
            }
        }
    }

    @Override
    public PropertySynchronizer getSyncable() {
        if (syncableCache == null) {
            this.syncableCache = new PropertySynchronizer(this);
        }
        return this.syncableCache;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionevent) {
        // With user interaction off, touches are reported as unhandled and never reach the
        // children.
        return getUserInteraction() && super.dispatchTouchEvent(motionevent);
    }

    @Override
    public final void setPropertyValue(String property, float value, boolean animated) {
        // The synchronizer stays busy for the whole run of incoming values; ZoomIdleResetTask
        // clears it.
        getSyncable().busy = true;
        if (property.equals("markers")) {
            // The percentage is clamped to 0..100 and mapped to an index in the sorted names. With
            // 5 names, value=60 gives round(2.4) = 2. An empty list clamps to -1 and the next check
            // skips it.
            int i = Math.min(Math.max(0, Math.round((Math.max(Math.min(value, 100.0f), 0.0f) * (this.markerNames.size() - 1)) / 100.0f)), this.markerNames.size() - 1);
            if (i >= 0 && i < this.markerNames.size()) {
                String marker = (String) this.markerNames.get(i);
                post(new MarkerEventRunnable(this, marker));
            }
            // Only one idle check is pending at a time, because any later value just refreshes
            // lastTouchTime.
            if (this.lastTouchTime == -1) {
                postDelayed(new ZoomIdleResetTask(), 100L);
            }
            this.lastTouchTime = System.currentTimeMillis();
            // A markers value never scrolls or zooms the map.
            return;
        }
        PointF pointf;
        PointF pointf1;
        PointF pointf2;
        PointF pointf3;
        // This path needs both mapView and boundsProvider to be set.
        BoundingBox boundingbox = this.boundsProvider.boundingBox;
        BoundingBox boundingbox1 = this.mapView.getBoundingBox();
        float f1 = this.mapView.getZoomLevel();
        if (boundingbox == null || boundingbox1 == null) {
            pointf = null;
            pointf1 = null;
            pointf2 = null;
            pointf3 = null;
        } else {
            pointf = MapProjector.latLonToPixel(boundingbox.latNorth, boundingbox.lonWest, f1, null);
            pointf3 = MapProjector.latLonToPixel(boundingbox.latSouth, boundingbox.lonEast, f1, null);
            pointf1 = MapProjector.latLonToPixel(boundingbox1.latNorth, boundingbox1.lonWest, f1, null);
            pointf2 = MapProjector.latLonToPixel(boundingbox1.latSouth, boundingbox1.lonEast, f1, null);
        }
        // With bounds 0..1000 px, view 200..600 px and value 50, the target left is 300, so the
        // map scrolls by 100.
        if (property.equals("x") && pointf != null && pointf3 != null && pointf1 != null && pointf2 != null) {
            // Scrolls by the target left (bounds left plus value% of the scrollable width) minus the
            // current left. This is the inverse of the x formula above.
            this.mapView.controller.scrollBy((int) ((((pointf3.x - pointf.x) - (pointf2.x - pointf1.x)) * value) / 100.0f + pointf.x - pointf1.x), 0, false);
        } else if (property.equals("y") && pointf != null && pointf3 != null && pointf1 != null && pointf2 != null) {
            // Uses 100 - value to match the inverted y in sendSynchronizationStatus.
            this.mapView.controller.scrollBy(0, (int) ((((pointf3.y - pointf.y) - (pointf2.y - pointf1.y)) * (100.0f - value)) / 100.0f + pointf.y - pointf1.y), false);
        } else if (property.equals("zoom") && this.minZoom != null) {
            float floatValue = this.minZoom.floatValue() + 0.99f;
            // Rounded to a whole level. With min 0, max 18 and value=50: round(9 + 0.99) = 10.
            float round = (float) Math.round(((this.maxZoom.floatValue() + 0.99f) - floatValue) * value / 100.0f + floatValue);
            // Repeated values that round to the current level leave the map untouched.
            if (f1 != round) {
                MapController controller = this.mapView.controller;
                // Any running controller animation is stopped, and animating is cleared before and
                // after the direct setZoom call.
                controller.animating = false;
                controller.stopAnimation();
                controller.mapView.setZoom(round, null, null);
                controller.animating = false;
            }
        }
        if (this.lastTouchTime == -1) {
            postDelayed(new ZoomIdleResetTask(), 100L);
        }
        this.lastTouchTime = System.currentTimeMillis();
    }

    public void setDefMarker(String marker) {
        this.defaultMarker = marker;
        // The marker event is posted only when pendingRender and readyToDraw are both set;
        // otherwise the marker is just stored.
        if (this.pendingRender && this.readyToDraw) {
            post(new MarkerEventRunnable(this, marker));
        }
    }

    @Override
    public void setMarkers(Map markers) {
        super.setMarkers(markers);
        // Builds [key, marker] pairs, sorts them with MarkerNameComparator and keeps only the
        // keys. Each marker value must therefore be a Map with a String "name".
        ArrayList arrayList = new ArrayList();
        for (String next : (Set<String>) markers.keySet()) {
            ArrayList arrayList2 = new ArrayList();
            arrayList2.add(next);
            arrayList2.add(markers.get(next));
            arrayList.add(arrayList2);
        }
        Collections.sort(arrayList, new MarkerNameComparator());
        int size = arrayList.size();
        ArrayList names = new ArrayList((int) (size + 5L + size / 10));
        for (ArrayList entry : (ArrayList<ArrayList>) arrayList) {
            names.add((String) entry.get(0));
        }
        this.markerNames = names;
    }

    public void setMaxZoom(Object object) {
        // Numeric strings are parsed as Double, and null restores 18. The map view's limit changes
        // only when readyToDraw and pendingRender are both set.
        if (object instanceof String) {
            object = Double.valueOf((String) object);
        } else if (object == null) {
            object = 18;
        }
        this.maxZoom = (Number) object;
        if (this.readyToDraw && this.pendingRender) {
            this.mapView.setMaxZoomLevel(this.maxZoom.floatValue());
        }
    }

    public void setMinZoom(Object object) {
        // Same parsing and gating as setMaxZoom, with 0 as the default.
        if (object instanceof String) {
            object = Double.valueOf((String) object);
        } else if (object == null) {
            object = 0;
        }
        this.minZoom = (Number) object;
        if (this.readyToDraw && this.pendingRender) {
            this.mapView.setMinZoomLevel(this.minZoom.floatValue());
        }
    }

    @Override
    public void setUserInteraction(Boolean bool) {
        super.setUserInteraction(bool);
        GestureBlockingView gestureBlockingView = this.mapView;
        // The map view's touch flag is updated only if the view already exists.
        if (gestureBlockingView != null) {
            gestureBlockingView.touchEnabled = bool;
        }
    }

    public void setBounds(String bounds) {
        if (bounds != null) {
            bounds.split(",");
        }
    }

    /**
     * Zooms the map to the extent of the marker stored under id. Nothing happens unless the marker
     * and its "extent" are Maps. Each of n, e, s and w may be a Number or a numeric string.
     */
    public final void applyExtent(String id) {
        Object obj = this.markers.get(id);
        if (obj instanceof Map) {
            Map map = (Map) obj;
            Object obj2 = map.get("extent");
            if (obj2 instanceof Map) {
                Map map2 = (Map) obj2;
                Object obj3 = map2.get("n");
                Object obj4 = map2.get("e");
                Object obj5 = map2.get("s");
                Object obj6 = map2.get("w");
                if (obj3 instanceof String) {
                    obj3 = Double.valueOf((String) obj3);
                }
                Number latN = (Number) obj3;
                if (obj4 instanceof String) {
                    obj4 = Double.valueOf((String) obj4);
                }
                Number longE = (Number) obj4;
                if (obj5 instanceof String) {
                    obj5 = Double.valueOf((String) obj5);
                }
                Number latS = (Number) obj5;
                if (obj6 instanceof String) {
                    obj6 = Double.valueOf((String) obj6);
                }
                Number longW = (Number) obj6;
                this.mapView.zoomToBoundingBox(new BoundingBox(latN.doubleValue(), longE.doubleValue(), latS.doubleValue(), longW.doubleValue()), false, true, false);
            }
        }
    }

    // Clears the busy flag once no sync value has arrived for 100 ms.
    public final class ZoomIdleResetTask implements Runnable {

        @Override
        public final void run() {
            // Values at 0, 80 and 150 ms make the checks at about 100 and 200 ms reschedule, and
            // the check at about 300 ms clears busy.
            if (System.currentTimeMillis() - MapWidget.this.lastTouchTime > 100) {
                MapWidget.this.lastTouchTime = -1;
                MapWidget.this.getSyncable().busy = false;
                return;
            }
            MapWidget.this.postDelayed(this, 100);
        }
    }
}
