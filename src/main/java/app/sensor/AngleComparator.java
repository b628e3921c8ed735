/*
 * Orders [x, y] marker keys by the number at index 0 and breaks ties with index 1; each key must
 * be a list whose first two elements are Numbers, or the casts throw.
 */
package app.sensor;

import java.util.ArrayList;
import java.util.Comparator;

public final class AngleComparator implements Comparator {
    @Override
    @SuppressWarnings("unchecked")
    public final int compare(Object o1, Object o2) {
        ArrayList<Object> a1 = (ArrayList<Object>)o1;
        ArrayList<Object> a2 = (ArrayList<Object>)o2;
        double v1x = ((Number)a1.get(0)).doubleValue();
        double v2x = ((Number)a2.get(0)).doubleValue();
        return v1x == v2x ? Double.compare(((Number)a1.get(1)).doubleValue(), ((Number)a2.get(1)).doubleValue()) : Double.compare(v1x, v2x);
    }
}
