package app.crop;

import app.device.AssetFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Sets up the map from the first "deepzoom" resource: tile source, area limit, zoom range, centre
 * and starting zoom.
 */
public final class MapTileLoader implements Runnable {
    public final MapWidget owner;

    public MapTileLoader(MapWidget mapWidget) {
        owner = mapWidget;
    }

    @Override
    public final void run() {
        // Does nothing until the map view exists, or unless resources hold a non-empty list whose
        // first entry is a map with a string "data".
        if (owner.mapView != null) {
            Map assets = (Map)owner.data.get("resources");
            Object object = assets.get("deepzoom");
            if (object instanceof ArrayList) {
                Object sourceAsset = ((ArrayList) object).get(0);
                if (sourceAsset instanceof Map) {
                    object = ((Map) sourceAsset).get("data");
                    if (object instanceof String) {
                        File tiles = AssetFiles.getFile((String) object);
                        owner.boundsProvider = new hb.b_2(tiles);
                        owner.mapView.setTileSource(new hb.a_2[]{owner.boundsProvider});
                        owner.mapView.setScrollableAreaLimit(owner.boundsProvider.w);
                        owner.mapView.setMinZoomLevel(owner.minZoom.floatValue());
                        // Adding 0.99 lets zoom reach just under the next whole level. For
                        // example, maxZoom 3 allows 3.99.
                        owner.mapView.setMaxZoomLevel(owner.maxZoom.floatValue() + 0.99F);

                        // The centre is the mean of positions over tiles that have one. For
                        // example, tiles at 10 and 20 give 15. The tile list is locked while it is
                        // read. With no positioned tiles, null is passed.
                        float sumY = 0;
                        float sumX = 0;
                        int n = 0;

                        lb.d_2 mapView = owner.mapView;
                        eb.d_2 tp = (eb.d_2)mapView.getTileProvider();
                        synchronized (tp.z) {
                            for (gb.e_2 tile : (ArrayList<gb.e_2>) tp.z) {
                                cb.b_2 _pos = tile.b();
                                if (_pos != null) {
                                    sumY += _pos.e;
                                    sumX += _pos.d;
                                    n++;
                                }
                            }
                        }
                        cb.b_2 pos = null;
                        if (n > 0) {
                            pos = new cb.b_2(sumY / n, sumX / n);
                        }

                        mapView.getController().e = false;
                        mapView.getController().b(pos);
                        mapView.getController().e = false;
                        mapView.getMapOverlay().r = false;

                        db.l_2 l2 = mapView.getMapOverlay();
                        if (l2.p != 0) {
                            l2.p = 0;
                            db.l_2.u = null;
                        }
                        l2 = mapView.getMapOverlay();
                        if (l2.q != 0) {
                            l2.q = 0;
                            l2.h.setColor(0);
                            db.l_2.u = null;
                        }

                        mapView.i0 = owner.userInteraction;

                        bb.a_2 mapViewListener = new bb.a_2() {
                            @Override
                            public void b(bb.b_2 event) {
                                // Both map callbacks push the sync state and trigger actions.
                                owner.sendSynchronizationStatus(true, false);
                            }

                            @Override
                            public void c(bb.c_2 event) {
                                owner.sendSynchronizationStatus(true, false);
                            }
                        };
                        if (!mapView.P.contains(mapViewListener)) {
                            mapView.P.add(mapViewListener);
                        }

                        // A default marker's extent takes precedence. Otherwise the map starts at
                        // its minimum zoom.
                        if (owner.defaultMarker != null) {
                            owner.applyExtent(owner.defaultMarker);
                        } else {
                            float zoom = mapView.getMinZoomLevel();
                            lb.c_2 controller = mapView.I;
                            controller.e = false;
                            controller.d();
                            controller.a.g(zoom, null, null);
                            controller.e = false;
                        }
                    }
                }
            }
        }
    }
}
