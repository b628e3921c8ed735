/*
 * Returns the sign of the difference rather than casting it to int, so a fractional gap such as
 * 0.3 still orders as 1 instead of truncating to 0; both maps need Number "min" and "max" values.
 */
package app.sensor;

import java.util.Comparator;
import java.util.Map;

/* Orders zones by their "min" bound, then by their "max" bound. */
public final class ZoneComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        Map map = (Map) obj;
        Map map2 = (Map) obj2;
        double doubleValue = ((Number) map.get("min")).doubleValue() - ((Number) map2.get("min")).doubleValue();
        if (doubleValue == 0.0d) {
            doubleValue = ((Number) map.get("max")).doubleValue() - ((Number) map2.get("max")).doubleValue();
        }
        if (doubleValue < 0.0d) {
            return -1;
        }
        return doubleValue > 0.0d ? 1 : 0;
    }
}
