/*
 * Orders lists in ascending order by the numeric value at index 1, as VideoObject.setMarkers does
 * for its [name, time] pairs. A String at that index is parsed as a float, a Number is converted,
 * and any other value counts as 0.
 */
package app.crop;

import java.util.ArrayList;
import java.util.Comparator;

public final class MarkerComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        int result;

        ArrayList a = (ArrayList) obj;
        ArrayList b = (ArrayList) obj2;

        Object cA = a.get(1);
        Object cB = b.get(1);

        float fA = 0f;
        // "2.5" becomes 2.5f, and a string that does not parse throws NumberFormatException.
        if (cA instanceof String) {
            fA = Float.parseFloat((String)cA);
        } else if (cA instanceof Number) {
            fA = ((Number) cA).floatValue();
        }

        float fB = 0f;
        if (cB instanceof String) {
            fB = Float.parseFloat((String)cB);
        } else if (cB instanceof Number) {
            fB = ((Number) cB).floatValue();
        }

        // NaN is neither less nor greater than any value, so it yields 0.
        if (fA < fB) {
            result = -1;
        } else if (fA > fB) {
            result = 1;
        } else {
            result = 0;
        }

        return result;
    }
}
