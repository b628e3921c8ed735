/*
 * Has the same "markerId" and "marker" map shape, used for the zoom and zone markers that
 * ZoomMapView lists.
 */
package app.crop;

import java.util.HashMap;
import java.util.Map;

public final class ZoneMarkerEntry extends HashMap<String, Object> {
   public final Object markerId;

   public ZoneMarkerEntry(Object markerId, Map marker) {
      super();
      this.markerId = markerId;
      this.put("markerId", markerId);
      this.put("marker", marker);
   }
}
