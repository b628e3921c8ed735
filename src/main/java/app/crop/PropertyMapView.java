package app.crop;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Both maps start empty and belong to each instance.
 */
public final class PropertyMapView extends BaseWidget {
   public Map eventMap;
   public Map propertyMap;

   public PropertyMapView(Context context) {
      super(context);
      this.propertyMap = new HashMap();
      this.eventMap = new HashMap();
   }
}
