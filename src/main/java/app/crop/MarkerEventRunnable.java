/*
 * Applies the map extent for a marker on the host map widget and, when that marker differs from
 * the selected one, records it and raises a MARKER event in page script.
 */
package app.crop;

import com.dratazo.sdk.core.ui.manager.UnitManager;

public final class MarkerEventRunnable implements Runnable {

    public final MapWidget host;
    public final String     marker;

    public MarkerEventRunnable(MapWidget host, String marker) {
        this.host   = host;
        this.marker = marker;
    }

    @Override public final void run() {
        // Nothing happens while the host has no map view.
        if (host.mapView != null) {
            host.applyExtent(marker);

            // Repeating the selected marker reapplies the extent without a second event.
            if (host.selectedMarker == null || !host.selectedMarker.equals(marker)) {
                host.selectedMarker = marker;

                // The marker is spliced into the script text with its quotes and backslashes escaped.
                String script = "window.core.triggerEvent('" + host.proxyId + "', 'MARKER', ['" + marker.replace("\\", "\\\\").replace("'", "\\'") + "'])";

                ((UnitManager) host.manager).evaluateScript(script, null);
            }
        }
    }
}
