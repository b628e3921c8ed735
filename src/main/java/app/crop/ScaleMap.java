/*
 * Map with a single "scale" entry holding the given number.
 */
package app.crop;

import java.util.HashMap;

public final class ScaleMap extends HashMap {
    public ScaleMap(Number d) {
        put("scale", d);
    }
}
