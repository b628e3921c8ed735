/*
 * Builds the value map of a GlobalRatioPoint, where x and y are the global position divided by the
 * global width and height.
 */
package app.crop;

import java.util.HashMap;

public final class GlobalRatioValues extends HashMap<String, Object> {
    public GlobalRatioValues(GlobalRatioPoint globalratiopoint) {
        PositionMetrics positionmetrics = globalratiopoint.metrics;
        // globalX 50 with globalWidth 200 gives 0.25.
        put("x", positionmetrics.globalX / positionmetrics.globalWidth.floatValue());
        PositionMetrics positionmetrics1 = globalratiopoint.metrics;
        put("y", positionmetrics1.globalY / positionmetrics1.globalHeight.floatValue());
    }
}
