/*
 * Configures a MapWidget's map view from its first deep-zoom resource, and runs as a Runnable.
 * When the owner has a map view, the loader reads the "data" path of the first entry in
 * resources.deepzoom and builds a MapLayer from that file. It stores the layer on the owner as
 * boundsProvider and makes it the only tile source, limited to its bounding box and to the owner's
 * zoom range. It then centres the map, blanks the loading-tile colours, copies the interaction
 * flag and attaches a scroll/zoom listener that reports sync status back to the owner. Last, it
 * either fits the owner's default marker or zooms out to the minimum level. If any step of the
 * resource structure is missing or of the wrong type, the map is left untouched.
 */
package app.crop;

import app.device.AssetFiles;

import geo.LatLng;
import layers.MapLayer;
import map.MapListener;
import map.MapView;
import tiles.MapController;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public final class MapTileLoader implements Runnable {
    public final MapWidget owner;

    public MapTileLoader(MapWidget mapWidget) {
        owner = mapWidget;
    }

    @Override
    public final void run() {
        if (owner.mapView != null) {
            // Assumes the owner's data holds a "resources" map. Only the checks below on its
            // contents guard against bad shapes.
            Map assets = (Map)owner.data.get("resources");
            Object object = assets.get("deepzoom");
            // Only a non-empty list is accepted, and only its first entry is ever used.
            if (object instanceof ArrayList && !((ArrayList) object).isEmpty()) {
                Object sourceAsset = ((ArrayList) object).get(0);
                if (sourceAsset instanceof Map) {
                    object = ((Map) sourceAsset).get("data");
                    if (object instanceof String) {
                        File tiles = AssetFiles.getFile((String) object);
                        // The layer is kept on the owner, so its bounding box is shared with later
                        // owner code.
                        owner.boundsProvider = new MapLayer(tiles);
                        owner.mapView.setTileSource(new MapLayer[]{owner.boundsProvider});
                        owner.mapView.setScrollableAreaLimit(owner.boundsProvider.boundingBox);
                        owner.mapView.setMinZoomLevel(owner.minZoom.floatValue());
                        // Adding 0.99 lets fractional zoom reach just below the next whole level.
                        // For example, a maxZoom of 5 allows up to 5.99.
                        owner.mapView.setMaxZoomLevel(owner.maxZoom.floatValue() + 0.99F);

                        // The centre is the mean of the tile layers' centres. For example, layers
                        // at 10 and 20 give 15. The layer list is locked while it is read. With no
                        // positioned layers, null is passed.
                        float sumY = 0;
                        float sumX = 0;
                        int n = 0;

                        MapView mapView = owner.mapView;
                        MapLayer[] tp = mapView.getTileSources();
                        synchronized (tp) {
                            for (MapLayer tile : tp) {
                                LatLng _pos = tile.getCenterCoordinate();
                                if (_pos != null) {
                                    sumY += _pos.latitude;
                                    sumX += _pos.longitude;
                                    n++;
                                }
                            }
                        }
                        LatLng pos = null;
                        if (n > 0) {
                            pos = new LatLng(sumY / n, sumX / n);
                        }

                        // Animation is forced off both before and after goTo, so the centring
                        // leaves the controller in a non-animating state.
                        mapView.getController().animating = false;
                        mapView.getController().goTo(pos);
                        mapView.getController().animating = false;
                        mapView.getMapOverlay().drawLoadingTile = false;

                        MapView.TilesOverlay l2 = mapView.getMapOverlay();
                        // loadingTile is static, so clearing it drops the cached loading tile for
                        // every overlay and lets it be rebuilt with the new colour.
                        if (l2.loadingBackgroundColor != 0) {
                            l2.loadingBackgroundColor = 0;
                            MapView.TilesOverlay.loadingTile = null;
                        }
                        l2 = mapView.getMapOverlay();
                        if (l2.loadingLineColor != 0) {
                            l2.loadingLineColor = 0;
                            l2.loadingPaint.setColor(0);
                            MapView.TilesOverlay.loadingTile = null;
                        }

                        mapView.userInteraction = owner.userInteraction;

                        // Every scroll or zoom reports status with triggerAction true and precise
                        // false.
                        MapListener mapViewListener = new MapListener() {
                            @Override
                            public void onScroll(MapListener.ScrollEvent event) {
                                owner.sendSynchronizationStatus(true, false);
                            }

                            @Override
                            public void onZoom(MapListener.ZoomEvent event) {
                                owner.sendSynchronizationStatus(true, false);
                            }
                        };
                        if (!mapView.listeners.contains(mapViewListener)) {
                            mapView.listeners.add(mapViewListener);
                        }

                        // A default marker takes priority. Without one, the map shows its widest
                        // allowed view.
                        if (owner.defaultMarker != null) {
                            owner.applyExtent(owner.defaultMarker);
                        } else {
                            float zoom = mapView.getMinZoomLevel();
                            MapController controller = mapView.controller;
                            controller.animating = false;
                            // A running animation is stopped first, so it cannot override the zoom
                            // that is set right after.
                            controller.stopAnimation();
                            controller.mapView.setZoom(zoom, null, null);
                            controller.animating = false;
                        }
                    }
                }
            }
        }
    }
}
