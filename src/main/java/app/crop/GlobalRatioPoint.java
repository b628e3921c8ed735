/*
 * Point map whose value, a GlobalRatioValues, gives the global position as fractions of the global
 * size.
 */
package app.crop;

import java.util.HashMap;

public final class GlobalRatioPoint extends HashMap<String, Object> {

    public final PositionMetrics metrics;

    public GlobalRatioPoint(PositionMetrics positionmetrics) {
        metrics = positionmetrics;
        put("type", "Point");
        put("value", new GlobalRatioValues(this));
    }
}
