/*
 * List preset to two 0.5 values, a centred focus fraction pair.
 */
package app.crop;

import java.util.ArrayList;

public final class DefaultZoomFocusList extends ArrayList<Number> {
   public DefaultZoomFocusList() {
      this.add(0.5);
      this.add(0.5);
   }
}
