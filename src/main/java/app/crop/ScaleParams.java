/*
 * Map holding one entry, scale, set to the given number.
 */
package app.crop;

import java.util.HashMap;

public final class ScaleParams extends HashMap {
   public ScaleParams(Number scale) {
      this.put("scale", scale);
   }
}
