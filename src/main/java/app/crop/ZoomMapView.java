/*
 * Hosts a pannable, pinch-zoomable content view and ties its zoom state to markers and to synced
 * properties. setMarkers sorts incoming markers into per-unit visibility lists and a zone/zoom
 * list. On every matrix change after the first, the engine listener measures each unit's on-screen
 * share and each zone's overlap, then fires events through onMarkerIn, onMarkerOut or direct
 * script calls; markerStates and triggeredMarkers stop a marker from firing again until its
 * condition changes. The first update instead applies the default marker's zoom or a computed
 * initial zoom. Zoom requests from properties, markers and sync all pass through computeZoomParams
 * before setZoom or createZoomAnimation moves the engine.
 */
package app.crop;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.TriggerEventCallback;
import com.dratazo.sdk.core.ui.manager.UnitManager;
import com.otaliastudios.zoom.ZoomEngine;
import com.otaliastudios.zoom.ZoomLayout;
import element.Element;
import action.ActionResult;
import app.animation.AnimationTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stack layer whose children live in contentView inside a ZoomLayout. Each matrix change
 * rescales excluded units, fires marker events through the script bridge and syncs zoom, x and y
 * as percentages.
 */
public final class ZoomMapView extends StackLayerView {

    /**
     * Receives every child added through addView(View, int), plus event listeners and bind calls;
     * setContentSize and setTransform set its size.
     */
    @Nullable
    public BoundedGestureView contentView = null;
    /**
     * Wraps contentView and supplies the zoom, pan and min/max limits that every calculation here
     * reads.
     */
    @Nullable
    public ZoomLayout zoomView = null;
    /**
     * Keyed by marker id; each value is a map whose key is that same id, mapped to "in" or "out",
     * the last state recorded by onMarkerIn or onMarkerOut.
     */
    @NonNull
    public final HashMap markerStates = new HashMap<>();
    /**
     * Ids whose event last fired, mapped to TRUE; an id is removed when its condition ends, so
     * zone and zoom markers fire again on re-entry.
     */
    @NonNull
    public final HashMap triggeredMarkers = new HashMap<>();
    /**
     * Zoom from the previous update, averaged from the matrix x and y scales; zoom-level markers
     * fire when their level lies between this value and the current real zoom.
     */
    public float lastZoom = 1.0F;
    /**
     * Marker id whose zoom target is applied on the first engine update and again on refresh
     * updates.
     */
    @Nullable
    public String defMarker = null;
    /**
     * TRUE until the first engine update, which sets the initial position instead of running
     * marker checks and sync.
     */
    public Boolean firstLoad = Boolean.TRUE;
    /**
     * Holds width and height in pixels when set; setContentSize reads both entries from a
     * non-empty list.
     */
    @Nullable
    public ArrayList<Number> contentSize = null;
    /**
     * Focus as fractions of the transform width and height; getFocusPoint reads indices 0 and 1
     * and treats a null entry as 0.5.
     */
    public ArrayList<Number> zoomFocusPoint = new DefaultZoomFocusList();
    /**
     * Built by setMarkers: for each unit that a visibility marker targets, the list of its
     * UnitMarkerEntry objects.
     */
    public HashMap<ShadowLayout, ArrayList> unitVisibilityMarkers = new HashMap<>();
    /**
     * Built by setMarkers from markers whose data type is "zoom" or "zone".
     */
    public ArrayList<HashMap<String, Object>> zoneMarkers = new ArrayList<>();
    /**
     * Unit ids, given as plain strings or as maps with a "value" key, whose scale is countered
     * against the zoom on each update.
     */
    @Nullable
    public ArrayList excludes = new ArrayList<>();

    @NonNull
    public Map getTriggeredMarkers() {
        return this.triggeredMarkers;
    }

    /**
     * getFocusPoint reads index 0 and index 1 of this list.
     */
    public void setZoomFocusPoint(@Nullable ArrayList point) {
        this.zoomFocusPoint = point;
    }

    public void setDefMarker(@Nullable String markerId) {
        this.defMarker = markerId;
    }

    public void setExcludes(@Nullable ArrayList excludesList) {
        this.excludes = excludesList;
    }

    @Override
    public final void updateProperties(@Nullable Map data) {
        if (data != null && data.containsKey("fromRefresh")) {
            String defMarker = this.defMarker;
            if (defMarker != null) {
                Map markerData = (Map) this.markers.get(defMarker);
                if (markerData != null) {
                    setZoom(this.parseZoomTarget(markerData));
                }
            }
        }
        super.updateProperties(data);
    }

    public void setMaxZoom(@NonNull Number maxZoom) {
        // Lowers the minimum first when needed, so the minimum never exceeds the maximum; e.g.
        // with min 1, a new max of 0.8 sets both to 0.8.
        float minZoom = this.zoomView.getMinZoom();
        if (maxZoom.floatValue() < minZoom) {
            this.zoomView.setMinZoom(maxZoom.floatValue());
        }
        this.zoomView.setMaxZoom(maxZoom.floatValue());
    }

    public void setMinZoom(@NonNull Number minZoom) {
        // Raises the maximum first when needed; e.g. with max 3, a new min of 4 sets both to 4.
        float maxZoom = this.zoomView.getMaxZoom();
        if (minZoom.floatValue() > maxZoom) {
            this.zoomView.setMaxZoom(minZoom.floatValue());
        }
        this.zoomView.setMinZoom(minZoom.floatValue());
    }

    public ZoomMapView(@NonNull Context context) {
        // Builds the ZoomLayout and content view and installs the update listener, then nests
        // contentView in zoomView and zoomView in this layer. Zoom starts limited to 1 to 3, with
        // no overscroll or overpinch and with clickable children allowed.
        super(context);
        this.zoomView = new ZoomLayout(context);
        this.contentView = new BoundedGestureView(context);
        this.zoomView.setHasClickableChildren(true);
        this.zoomView.setOverScrollHorizontal(false);
        this.zoomView.setOverScrollVertical(false);
        this.zoomView.setOverPinchable(false);
        this.zoomView.setMinZoom(1.0F);
        this.zoomView.setMaxZoom(3.0F);
        // No transformation, Gravity.TOP | Gravity.START
        this.zoomView.setTransformation(2, 8388659);
        // Runs on every matrix change the engine reports.
        this.zoomView.getEngine().addListener(new ZoomEngine.Listener() {
            // Reused 3x3 matrix buffer: indices 0 and 4 hold the x and y scale, and indices 2 and
            // 5 hold the x and y translation.
            public final float[] matrixValues = new float[9];

            @Override
            public final void onUpdate(@NonNull ZoomEngine engine, @NonNull Matrix matrix) {
                matrix.getValues(this.matrixValues);
                float[] values = this.matrixValues;
                float offsetX = values[2];
                float offsetY = values[5];
                int zoomApplied = 0;
                // The average of the two scales; it is stored into lastZoom at the end of every
                // update, the first one included.
                float zoom = (values[0] + values[4]) / 2.0F;
                // Only the first update sets the initial position; marker checks, sync and
                // observable-unit notices wait for later updates.
                if (ZoomMapView.this.firstLoad) {
                    ZoomMapView mapView = ZoomMapView.this;
                    mapView.firstLoad = Boolean.FALSE;
                    String defMarker = mapView.defMarker;
                    if (defMarker != null) {
                        // The default marker must exist in this layer's markers; otherwise the
                        // computed fallback below is used.
                        Map markerData = (Map) mapView.markers.get(defMarker);
                        if (markerData != null) {
                            mapView.setZoom(mapView.parseZoomTarget(markerData));
                            zoomApplied = 1;
                        }
                    }
                    if (zoomApplied == 0) {
                        // No usable default marker, so scale and scaled offsets are computed from
                        // a ZoomScaleMap at a real zoom of 1.
                        HashMap newZoom = mapView.computeZoomParams(new ZoomScaleMap(mapView), 1.0F);
                        float scale = (Float) newZoom.get("scale");
                        // computeZoomParams returns offsets multiplied by the scale. Dividing by
                        // scale gives the values moveTo takes, as in setZoom.
                        float newX = (Float) newZoom.get("x") / scale;
                        float newY = (Float) newZoom.get("y") / scale;
                        // Moves at once, without animation.
                        mapView.zoomView.moveTo(scale, newX, newY, false);
                    }
                } else {
                    ZoomMapView mapView = ZoomMapView.this;
                    // Excluded units keep their on-screen size whatever the zoom.
                    for (Object exclude : mapView.excludes) {
                        String unitId;
                        // A map without a "value" key, or any other element type, yields no id and
                        // is skipped.
                        if (exclude instanceof String) {
                            unitId = (String) exclude;
                        } else if (exclude instanceof Map) {
                            Map excludeMap = (Map) exclude;
                            if (excludeMap.containsKey("value")) {
                                unitId = (String) excludeMap.get("value");
                            } else {
                                unitId = null;
                            }
                        } else {
                            unitId = null;
                        }
                        if (unitId != null) {
                            // Units that the manager does not resolve to a ShadowLayout are
                            // ignored.
                            Element unit = ((UnitManager) mapView.manager).getUnit(unitId);
                            if (unit instanceof ShadowLayout) {
                                ShadowLayout shadowUnit = (ShadowLayout) unit;
                                // Example: real zoom 2 and transform ratio 1 give a scale of 1 /
                                // (2 / 1) = 0.5, which halves the unit to cancel the zoom.
                                float scaleX = 1.0F / (mapView.zoomView.getRealZoom() / shadowUnit.getTransformRatioX());
                                float scaleY = 1.0F / (mapView.zoomView.getRealZoom() / shadowUnit.getTransformRatioY());
                                shadowUnit.setScaleX(scaleX);
                                shadowUnit.setScaleY(scaleY);
                            }
                        }
                    }
                    // Skipped when setMarkers indexed no visibility markers.
                    if (mapView.unitVisibilityMarkers.size() > 0) {
                        // Visibility is measured against this layer's measured size, with the
                        // viewport's top-left at (0, 0).
                        float widthParent = mapView.getMeasuredWidth();
                        float heightParent = mapView.getMeasuredHeight();
                        float rightParent = widthParent + 0.0F;
                        float bottomParent = heightParent + 0.0F;
                        for (Map.Entry<ShadowLayout, ArrayList> entry : mapView.unitVisibilityMarkers.entrySet()) {
                            ShadowLayout unit = entry.getKey();
                            float leftMarker = unit.getTransformLeft();
                            float topMarker = unit.getTransformTop();
                            // The unit's box in screen pixels is its transform size and position
                            // multiplied by the real zoom, shifted by the pan, which is also
                            // scaled by zoom.
                            float widthMarker = mapView.zoomView.getRealZoom() * unit.transformWidthFor(Boolean.FALSE);
                            float heightMarker = mapView.zoomView.getRealZoom() * unit.transformHeightFor(Boolean.FALSE);
                            // Example: zoom 2, pan x -50 and unit left 100 give 2 * -50 + 2 * 100
                            // = 100 px from the left edge.
                            float left = mapView.zoomView.getRealZoom() * mapView.zoomView.getPanX()
                                    + mapView.zoomView.getRealZoom() * leftMarker;
                            float top = mapView.zoomView.getRealZoom() * mapView.zoomView.getPanY()
                                    + mapView.zoomView.getRealZoom() * topMarker;
                            // Clips the unit box to the viewport; a negative width or height after
                            // clipping means no overlap on that axis.
                            float visibleLeft = Math.max(left, 0.0F);
                            float visibleTop = Math.max(top, 0.0F);
                            float visibleRight = Math.min(left + widthMarker, rightParent);
                            float visibleBottom = Math.min(top + heightMarker, bottomParent);
                            float visibleWidth = visibleRight - visibleLeft;
                            float visibleHeight = visibleBottom - visibleTop;
                            // Share of the unit's area that is currently on screen.
                            float ratio;
                            if (visibleWidth > 0.0F && visibleHeight > 0.0F) {
                                // Both areas are rounded before dividing, so a fully shown unit
                                // gives exactly 1.0 for the threshold-1 test. Example: 60x100
                                // visible of a 100x100 unit gives 6000 / 10000 = 0.6.
                                ratio = (float) Math.round(visibleWidth * visibleHeight) / Math.round(widthMarker * heightMarker);
                            } else {
                                // A unit with no positive overlap on either axis counts as fully
                                // hidden.
                                ratio = 0.0F;
                            }
                            ArrayList markerEntries = entry.getValue();
                            for (int i = 0; i < markerEntries.size(); i++) {
                                HashMap markerEntry = (HashMap) markerEntries.get(i);
                                Map marker = (Map) markerEntry.get("marker");
                                String markerId = (String) markerEntry.get("markerId");
                                Map markerData = (Map) marker.get("data");
                                // Markers without a data map are skipped.
                                if (markerData != null) {
                                    Number visibility = (Number) markerData.get("visibility");
                                    if (visibility == null) {
                                        // A missing visibility value means 1, so the whole unit
                                        // must be on screen to count as in.
                                        visibility = 1;
                                    }
                                    String state = (String) markerData.get("state");
                                    // Creates the per-marker state map before onMarkerIn or
                                    // onMarkerOut runs, because both write into it.
                                    if (!mapView.markerStates.containsKey(markerId)) {
                                        mapView.markerStates.put(markerId, new HashMap<>());
                                    }
                                    // Null until this marker's first in/out transition.
                                    String lastState = (String) ((Map) mapView.markerStates.get(markerId)).get(markerId);
                                    // Threshold 0 means in when fully hidden and out once any part
                                    // shows. Threshold 1 means in only when fully shown. Other
                                    // thresholds mean in above the value and out below it, and a
                                    // ratio exactly equal to the threshold fires nothing. The
                                    // lastState checks keep the same transition from being
                                    // reported twice in a row.
                                    if (visibility.floatValue() == 0.0F) {
                                        if (ratio == 0.0F && (lastState == null || !lastState.equals("in"))) {
                                            mapView.onMarkerIn(markerId, state, ratio);
                                        } else if (ratio > 0.0F && (lastState == null || !lastState.equals("out"))) {
                                            mapView.onMarkerOut(markerId, state, ratio);
                                        }
                                    } else if (visibility.floatValue() == 1.0F) {
                                        if (ratio == 1.0F && (lastState == null || !lastState.equals("in"))) {
                                            mapView.onMarkerIn(markerId, state, ratio);
                                        } else if (ratio < 1.0F && (lastState == null || !lastState.equals("out"))) {
                                            mapView.onMarkerOut(markerId, state, ratio);
                                        }
                                    } else if (ratio > visibility.floatValue() && (lastState == null || !lastState.equals("in"))) {
                                        mapView.onMarkerIn(markerId, state, ratio);
                                    } else if (ratio < visibility.floatValue() && (lastState == null || !lastState.equals("out"))) {
                                        mapView.onMarkerOut(markerId, state, ratio);
                                    }
                                }
                            }
                        }
                    }
                    if (mapView.zoneMarkers.size() > 0) {
                        // Zone rectangles are also compared against this layer's measured size.
                        float widthParent = mapView.getMeasuredWidth();
                        float heightParent = mapView.getMeasuredHeight();
                        for (HashMap<String, Object> zoneMarker : mapView.zoneMarkers) {
                            String markerId = (String) zoneMarker.get("markerId");
                            Map markerData = (Map) ((Map) zoneMarker.get("marker")).get("data");
                            if (markerData != null) {
                                // Markers that have a center are zone markers; markers without one
                                // are handled as zoom-level markers in the else branch.
                                Map markerCenter = (Map) markerData.get("center");
                                if (markerCenter != null) {
                                    Map markerCenterValue = (Map) markerCenter.get("value");
                                    if (markerCenterValue != null) {
                                        float markerCenterX = ((Number) markerCenterValue.get("x")).floatValue();
                                        float markerCenterY = ((Number) markerCenterValue.get("y")).floatValue();
                                        // Compares the marker's zoom with the current zoom.
                                        // Example: marker zoom 2 at real zoom 1 gives 2, so the
                                        // marker's viewport is half the layer's width and height.
                                        float markerScale = ((Number) markerData.get("zoom")).floatValue() / mapView.zoomView.getRealZoom();
                                        // The marker viewport's left and top are the scaled pan
                                        // plus the center's offset from the layer's center,
                                        // divided by markerScale.
                                        float markerLeft = mapView.zoomView.getRealZoom() * mapView.zoomView.getPanX()
                                                + (markerCenterX - widthParent / 2.0F) / markerScale;
                                        float markerTop = mapView.zoomView.getRealZoom() * mapView.zoomView.getPanY()
                                                + (markerCenterY - heightParent / 2.0F) / markerScale;
                                        RectF markerRect = new RectF(markerLeft, markerTop, widthParent / markerScale + markerLeft, heightParent / markerScale + markerTop);
                                        RectF parentRect = new RectF(0.0F, 0.0F, widthParent, heightParent);
                                        RectF intersectRect = new RectF();
                                        // RectF.setIntersect leaves the new rect at zeros when the
                                        // rects do not meet, so intersectArea is then 0 and the
                                        // marker does not fire.
                                        intersectRect.setIntersect(markerRect, parentRect);
                                        float intersectArea = intersectRect.width() * intersectRect.height();
                                        float markerArea = markerRect.width() * markerRect.height();
                                        float parentArea = parentRect.width() * parentRect.height();
                                        float intersectRatio = intersectArea / markerArea;
                                        // Fires only when more than 75% of the marker rect is on
                                        // screen and it covers more than 75% of the layer; e.g. a
                                        // marker rect equal to the layer gives 1 and 1 and fires.
                                        if (intersectRatio > 0.75 && intersectArea / parentArea > 0.75) {
                                            if (!mapView.triggeredMarkers.containsKey(markerId)) {
                                                // Backslashes and single quotes in the id are
                                                // escaped so it stays inside the single-quoted
                                                // string of the script call. The event fires only on
                                                // entry, not while the marker stays inside.
                                                String script = "window.core.triggerEvent('" + mapView.proxyId + "', 'MARKER', ['" + markerId.replace("\\", "\\\\").replace("'", "\\'") + "', '{\"isIntersecting\": true, \"ratio\": " + intersectRatio + "}'])";
                                                ((UnitManager) mapView.manager).evaluateScript(script, null);
                                            }
                                            mapView.triggeredMarkers.put(markerId, Boolean.TRUE);
                                        } else {
                                            // Leaving the zone clears the id, so a later entry
                                            // fires again.
                                            mapView.triggeredMarkers.remove(markerId);
                                        }
                                    }
                                } else {
                                    // A zoom-level marker has no center and needs only its zoom
                                    // value.
                                    float markerZoom = ((Number) markerData.get("zoom")).floatValue();
                                    // Fires when the zoom crossed the marker's zoom level since the last update.
                                    if (markerZoom >= Math.min(mapView.zoomView.getRealZoom(), mapView.lastZoom)
                                            && markerZoom <= Math.max(mapView.zoomView.getRealZoom(), mapView.lastZoom)) {
                                        // Example: lastZoom 1.5 and current zoom 2.5 bracket a
                                        // marker zoom of 2, so the event fires; a later update
                                        // whose range no longer contains 2 removes the id.
                                        if (!mapView.triggeredMarkers.containsKey(markerId)) {
                                            String script = "window.core.triggerEvent('" + mapView.proxyId + "', 'MARKER', ['" + markerId.replace("\\", "\\\\").replace("'", "\\'") + "', '{\"isIntersecting\": true, \"ratio\": 1}'])";
                                            ((UnitManager) mapView.manager).evaluateScript(script, null);
                                        }
                                        mapView.triggeredMarkers.put(markerId, Boolean.TRUE);
                                    } else {
                                        mapView.triggeredMarkers.remove(markerId);
                                    }
                                }
                            }
                        }
                    }
                    // Pushes the zoom, x and y percentages as a continuous change, then notifies
                    // observable units if any are set.
                    mapView.sendSynchronizationStatus(false, true);
                    if (mapView.observableUnits != null) {
                        mapView.notifyObservableUnits();
                    }
                }
                // Sets the lower or upper end of the next update's zoom-marker range.
                ZoomMapView.this.lastZoom = zoom;
            }

            @Override
            public final void onIdle(@NonNull ZoomEngine engine) {
                // Nothing to do when the engine becomes idle.
            }
        });
        // Nests zoomView in this layer and contentView in zoomView, each filling its parent (-1 is
        // MATCH_PARENT).
        this.addView(this.zoomView, new FrameLayout.LayoutParams(-1, -1));
        this.zoomView.addView(this.contentView, new FrameLayout.LayoutParams(-1, -1));
    }

    public Number getZoom() {
        // Returns null only while zoomView is unset.
        return this.zoomView != null ? this.zoomView.getRealZoom() : null;
    }

    public HashMap<String, Number> getFocusPoint() {
        // Converts the fractional focus to pixels of the transform size; e.g. fractions 0.5 and
        // 0.25 on an 800x600 transform give x 400 and y 150.
        HashMap<String, Number> focusPoint = new HashMap<>();
        focusPoint.put("x", (this.zoomFocusPoint.get(0) != null ? this.zoomFocusPoint.get(0).floatValue() : 0.5) * this.getTransformWidth());
        focusPoint.put("y", (this.zoomFocusPoint.get(1) != null ? this.zoomFocusPoint.get(1).floatValue() : 0.5) * this.getTransformHeight());
        return focusPoint;
    }

    public void setContentSize(@Nullable ArrayList size) {
        // A non-empty list is expected to hold width and height in pixels, read from index 0 and
        // index 1.
        this.contentSize = size;
        if (size != null && size.size() > 0) {
            int width = this.contentSize.get(0).intValue();
            int height = this.contentSize.get(1).intValue();
            // Fixes contentView at exactly this size through layout params and min/max bounds; -2
            // (WRAP_CONTENT) is used only when no params exist yet.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.contentView.getLayoutParams();
            if (params == null) {
                params = new FrameLayout.LayoutParams(-2, -2);
            }

            params.width = width;
            params.height = height;
            this.contentView.setLayoutParams(params);
            this.contentView.setMinimumWidth(width);
            this.contentView.setMinimumHeight(height);
            this.contentView.setMaximumWidth(width);
            this.contentView.setMaximumHeight(height);
        }
    }

    public void setIsUserScroll(@NonNull Boolean userScroll) {
        // One flag drives both drag scrolling and fling.
        this.zoomView.setScrollEnabled(userScroll);
        this.zoomView.setFlingEnabled(userScroll);
    }

    public void setIsUserZoom(@NonNull Boolean userZoom) {
        this.zoomView.setZoomEnabled(userZoom);
    }

    @Override
    public void setUserInteraction(@NonNull Boolean value) {
        super.setUserInteraction(value);
        // Forwards the value so the content view follows the same interaction setting.
        this.contentView.setUserInteraction(value);
    }

    @Override
    public void setTransform(@NonNull Map transform) {
        super.setTransform(transform);
        // After the superclass applies the transform, contentView is resized to the transform's
        // width and height.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.contentView.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(-2, -2);
        }

        params.width = this.getTransformWidth();
        params.height = this.getTransformHeight();
        this.contentView.setLayoutParams(params);
    }

    @Override
    public void setMarkers(@NonNull Map markers) {
        // Both marker indexes are rebuilt from scratch on each call. Visibility markers that
        // target a Unit resolving to a ShadowLayout go into unitVisibilityMarkers, grouped by
        // unit. Zoom and zone markers go into zoneMarkers.
        super.setMarkers(markers);
        this.unitVisibilityMarkers.clear();
        this.zoneMarkers.clear();

        for (Object key : markers.keySet()) {
            Map markerData = (Map) markers.get(key);
            if (markerData != null && markerData.get("data") != null && markerData.get("data") instanceof Map) {
                Map dataObj = (Map) markerData.get("data");
                if (dataObj.get("type") != null && dataObj.get("type").equals("visibility")) {
                    Map unitTarget = (Map) dataObj.get("target");
                    if (unitTarget != null && unitTarget.get("type") != null && unitTarget.get("type").equals("Unit")) {
                        String unitId = (String) unitTarget.get("value");
                        if (unitId != null) {
                            // Units the manager does not yet resolve are skipped, so their markers
                            // stay unindexed until setMarkers runs again.
                            Element unit = ((UnitManager) this.manager).getUnit(unitId);
                            if (unit instanceof ShadowLayout) {
                                ShadowLayout shadowTarget = (ShadowLayout) unit;
                                ArrayList entries = this.unitVisibilityMarkers.get(shadowTarget);
                                if (entries == null) {
                                    entries = new ArrayList<>();
                                    this.unitVisibilityMarkers.put(shadowTarget, entries);
                                }

                                entries.add(new UnitMarkerEntry(key, markerData));
                            }
                        }
                    }
                } else if (dataObj.get("type") != null && (dataObj.get("type").equals("zoom") || dataObj.get("type").equals("zone"))) {
                    this.zoneMarkers.add(new ZoneMarkerEntry(key, markerData));
                }
            }
        }
    }

    @Override
    public final void addView(@Nullable View child, int index) {
        // Children added by index go into contentView, so they pan and zoom with it.
        this.contentView.addView(child, index);
    }

    @Override
    public final void addEventListener(@NonNull String eventName, @NonNull TriggerEventCallback callback) {
        // Listeners attach to the content view rather than to this layer.
        ShadowLayout contentView = this.contentView;
        if (contentView != null) {
            contentView.addEventListener(eventName, callback);
        }
    }

    @Override
    public final void removeEventListener(@NonNull String content) {
        ShadowLayout contentView = this.contentView;
        if (contentView != null) {
            contentView.removeEventListener(content);
        }
    }

    @Override
    @Nullable
    public final ActionResult bind(@NonNull RenderManager manager, @NonNull String proxyId, @NonNull Map data) {
        // Binds both this layer and the content view to the same manager, proxy id and data; the
        // method always returns null.
        super.bind(manager, proxyId, data);
        this.contentView.bind(manager, proxyId, data);
        return null;
    }

    /**
     * Fires an "in" event unless the marker's data state is non-null and other than "in", in which
     * case it only clears triggeredMarkers. Either way it records "in" in markerStates, whose
     * entry for this id must already exist.
     */
    public final void onMarkerIn(String markerId, String state, float ratio) {
        if (state != null && !state.equals("in")) {
            this.triggeredMarkers.remove(markerId);
        } else {
            String script = "window.core.triggerEvent('" + this.proxyId + "', 'MARKER', ['" + markerId.replace("\\", "\\\\").replace("'", "\\'") + "', '{\"state\": \"in\", \"ratio\": " + ratio + "}'])";
            ((UnitManager) this.manager).evaluateScript(script, null);
            this.triggeredMarkers.put(markerId, Boolean.TRUE);
        }

        ((Map) this.markerStates.get(markerId)).put(markerId, "in");
    }

    /**
     * Fires an "out" event only when the state is exactly "out"; a null or other state clears
     * triggeredMarkers instead. It always records "out".
     */
    public final void onMarkerOut(String markerId, String state, float ratio) {
        if (state != null && state.equals("out")) {
            String script = "window.core.triggerEvent('" + this.proxyId + "', 'MARKER', ['" + markerId.replace("\\", "\\\\").replace("'", "\\'") + "', '{\"state\": \"out\", \"ratio\": " + ratio + "}'])";
            ((UnitManager) this.manager).evaluateScript(script, null);
            this.triggeredMarkers.put(markerId, Boolean.TRUE);
        } else {
            this.triggeredMarkers.remove(markerId);
        }

        ((Map) this.markerStates.get(markerId)).put(markerId, "out");
    }

    @NonNull
    public final HashMap computeZoomParams(@NonNull Map params, float realZoom) {
        HashMap result = new HashMap<>();
        Number paramsScale = (Number) params.get("scale");
        Number paramsX = (Number) params.get("x");
        Number paramsY = (Number) params.get("y");
        float scaleX = this.zoomView.getPanX() * realZoom;
        float scaleY = this.zoomView.getPanY() * realZoom;
        float dx;
        float dy;
        if (paramsX == null && paramsY == null) {
            // Zoom around the focus point.
            HashMap<String, Number> focus = this.getFocusPoint();
            dx = focus.get("x").floatValue() - scaleX;
            float offsetX = (1.0F - paramsScale.floatValue() / realZoom) * dx;
            dy = focus.get("y").floatValue() - scaleY;
            float offsetY = (1.0F - paramsScale.floatValue() / realZoom) * dy;
            paramsX = scaleX + offsetX;
            paramsY = scaleY + offsetY;
        } else if (paramsX == null) {
            paramsX = scaleX;
        } else if (paramsY == null) {
            paramsY = scaleY;
        }

        // A missing scale keeps the current real zoom.
        result.put("scale", paramsScale != null ? paramsScale.floatValue() : this.zoomView.getRealZoom());
        result.put("x", paramsX.floatValue());
        result.put("y", paramsY.floatValue());
        return result;
    }

    @NonNull
    public final HashMap<String, Number> parseZoomTarget(@NonNull Map zoom) {
        HashMap<String, Number> result = new HashMap<>();
        Map zoomCenter = (Map) zoom.get("center");
        Number zoomZoom = (Number) zoom.get("zoom");
        if (zoomZoom != null) {
            float scale = Math.min(Math.max(this.zoomView.getMinZoom(), zoomZoom.floatValue()), this.zoomView.getMaxZoom());
            result.put("scale", scale);
        }

        if (zoomCenter != null) {
            Map centerValue = (Map) zoomCenter.get("value");
            Number centerX = (Number) centerValue.get("x");
            Number centerY = (Number) centerValue.get("y");
            // Without both coordinates, x and y stay absent, so computeZoomParams keeps or derives
            // them.
            if (centerX != null && centerY != null) {
                // The half width uses integer division before the cast, so an odd width of 1001
                // gives 500.
                float destX = -(centerX.floatValue() - (float) (this.getMeasuredWidth() / 2));
                float destY = -(centerY.floatValue() - (float) (this.getMeasuredHeight() / 2));
                result.put("x", destX);
                result.put("y", destY);
            }
        }

        return result;
    }

    @Nullable
    public final AnimationTrack createZoomAnimation(@NonNull HashMap params) {
        // Returns null until zoomView has been laid out. Otherwise it builds an "animateZoom"
        // track with one ScaleTransformAnimation that runs from the current zoom and scaled pan to
        // the computed target.
        if (!this.zoomView.isLaidOut()) {
            return null;
        }
        HashMap zoomParams = this.computeZoomParams(params, this.zoomView.getRealZoom());
        float realZoom = this.zoomView.getRealZoom();
        float scale = (Float) zoomParams.get("scale");
        // The start values use the same zoom-times-pan form as the computeZoomParams output, so
        // both ends of the animation are in the same units.
        float fromX = this.zoomView.getRealZoom() * this.zoomView.getPanX();
        float toX = (Float) zoomParams.get("x");
        float fromY = this.zoomView.getRealZoom() * this.zoomView.getPanY();
        float toY = (Float) zoomParams.get("y");
        AnimationTrack track = new AnimationTrack(this, "animateZoom");
        track.updaters.add(new ScaleTransformAnimation(this, realZoom, scale, fromX, toX, fromY, toY));
        return track;
    }

    public void setZoom(@NonNull Map params) {
        // Calls made before zoomView is laid out have no effect, including the first-update and
        // refresh paths.
        if (this.zoomView.isLaidOut()) {
            HashMap zoomParams = this.computeZoomParams(params, this.zoomView.getRealZoom());
            float newZoom = (Float) zoomParams.get("scale");
            // Divides the scaled offsets by the new zoom to get the pan that moveTo takes; e.g. x
            // -400 at scale 2 becomes -200.
            float newX = (Float) zoomParams.get("x") / newZoom;
            float newY = (Float) zoomParams.get("y") / newZoom;
            this.zoomView.moveTo(newZoom, newX, newY, false);
        }
    }

    @Override
    public final boolean sendSynchronizationStatus(boolean force, boolean continuous) {
        // Maps the zoom to 0–100 across the min..max range; e.g. zoom 2 with limits 1 to 3 gives
        // 50. All three values are sent, and the result is true if any propagation reported a
        // change.
        float zoom = this.zoomView.getRealZoom();
        float minZoom = this.zoomView.getMinZoom();
        float maxZoom = this.zoomView.getMaxZoom();
        float percentZoom = (zoom - minZoom) / (maxZoom - minZoom) * 100.0F;
        boolean stateChanged = this.getSyncable().propagateValue("zoom", percentZoom, force, continuous);

        // The x percent is the scrolled distance over the extra width that zoom adds. Example:
        // width 1000 at zoom 2 with pan -250 scrolls 500 of 1000 extra pixels, giving 50.
        float xScrolled = this.zoomView.getRealZoom() * -this.zoomView.getPanX();
        float zoomWidth = this.zoomView.getRealZoom() * (float) this.zoomView.getWidth() - this.zoomView.getWidth();
        float percentX = xScrolled / zoomWidth * 100.0F;
        if (this.getSyncable().propagateValue("x", percentX, force, continuous)) {
            stateChanged = true;
        }

        float yScrolled = this.zoomView.getRealZoom() * -this.zoomView.getPanY();
        float zoomHeight = this.zoomView.getRealZoom() * (float) this.zoomView.getHeight() - this.zoomView.getHeight();
        float percentY = yScrolled / zoomHeight * 100.0F;
        if (this.getSyncable().propagateValue("y", percentY, force, continuous)) {
            stateChanged = true;
        }

        return stateChanged;
    }

    /**
     * Inverse of sendSynchronizationStatus for one axis per call. The other keys stay absent, so computeZoomParams
     * keeps their current values. A "zoom" update has no x or y, so it zooms around the focus
     * point.
     */
    @Override
    public final void setPropertyValue(@NonNull String id, float value, boolean isUserAction) {
        // Marks the syncable busy before moving the view.
        this.getSyncable().busy = true;
        HashMap params = new HashMap<>();
        if (id.equals("zoom")) {
            float minZoom = this.zoomView.getMinZoom();
            // Example: value 50 with limits 1 to 3 gives scale 2.
            params.put("scale", (this.zoomView.getMaxZoom() - this.zoomView.getMinZoom()) * value / 100.0F + minZoom);
        }

        if (id.equals("x")) {
            float width = this.zoomView.getWidth();
            // Example: width 1000, zoom 2 and value 50 give x = -500, which setZoom divides by the
            // zoom to a pan of -250, the inverse of the sync example.
            params.put("x", -((this.zoomView.getRealZoom() * width - this.zoomView.getWidth()) * value / 100.0F));
        }

        if (id.equals("y")) {
            float height = this.zoomView.getHeight();
            params.put("y", -((this.zoomView.getRealZoom() * height - this.zoomView.getHeight()) * value / 100.0F));
        }

        this.setZoom(params);
    }
}
