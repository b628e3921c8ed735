/*
 * Map with a single "scale" entry, set to the view's minimum zoom when built.
 */
package app.crop;

import java.util.HashMap;

public final class ZoomScaleMap extends HashMap {
	public ZoomScaleMap(ZoomMapView view) {
		this.put("scale", Float.valueOf(view.zoomView.getMinZoom()));
	}
}
