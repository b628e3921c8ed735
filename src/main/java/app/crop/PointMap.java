/*
 * A HashMap that holds a point's coordinates under the keys "x" and "y".
 */
package app.crop;

import java.util.HashMap;

public final class PointMap extends HashMap<String, Number> {
    public PointMap(float x, float y) {
        put("x", x);
        put("y", y);
    }
}
