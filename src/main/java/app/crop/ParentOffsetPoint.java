/*
 * Point map whose coordinates are the offset from the parent divided by the scale.
 */
package app.crop;

import java.util.HashMap;

public final class ParentOffsetPoint extends HashMap<String, Object> {

    public final PositionMetrics metrics;

    /**
     * Assigned first, because the nested map's initializer reads it.
     */
    public ParentOffsetPoint(PositionMetrics positionmetrics) {
        metrics = positionmetrics;
        put("type", "Point");
        put("value", new HashMap<String, Object>() {
            {
                // offsetX 40 at scale 2 gives x 20.
                put("x", metrics.offsetX / metrics.scale.floatValue());
                put("y", metrics.offsetY / metrics.scale.floatValue());
            }
        });
    }
}
