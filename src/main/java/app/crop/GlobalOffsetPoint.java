/*
 * Describes a Point as a type/value map whose coordinates are the metrics' global position divided
 * by the scale.
 */
package app.crop;

import java.util.HashMap;

public final class GlobalOffsetPoint extends HashMap<String, Object> {

    public final PositionMetrics metrics;

    public GlobalOffsetPoint(PositionMetrics positionmetrics) {
        // Assigned before the nested map is built, because that map's initializer reads it.
        metrics = positionmetrics;
        put("type", "Point");
        put("value", new HashMap<String, Object>() {
            {
                // globalX 300 at scale 2 gives x 150.
                put("x", metrics.globalX / metrics.scale.floatValue());
                put("y", metrics.globalY / metrics.scale.floatValue());
            }
        });
    }
}
