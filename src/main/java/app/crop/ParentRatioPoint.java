/*
 * Point map whose coordinates are the offset as fractions of the parent rectangle's width and
 * height.
 */
package app.crop;

import java.util.HashMap;

public final class ParentRatioPoint extends HashMap<String, Object> {
    public final PositionMetrics metrics;

    public ParentRatioPoint(PositionMetrics positionmetrics) {
        metrics = positionmetrics;
        put("type", "Point");
        put("value", new HashMap<String, Object>() {
            {
                // offsetX 50 in a 200-pixel-wide parent gives 0.25; the float offset makes this a
                // floating-point division.
                put("x", metrics.offsetX / metrics.parentRect.width());
                put("y", metrics.offsetY / metrics.parentRect.height());
            }
        });
    }
}
