/*
 * Widget with two maps, links and reverseObjects, each created empty; this class itself never
 * fills or reads them.
 */
package app.crop;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class PropertyMapView extends BaseWidget {
   public Map reverseObjects;
   public Map links;

   public PropertyMapView(Context context) {
      super(context);
      this.links = new HashMap();
      this.reverseObjects = new HashMap();
   }
}
