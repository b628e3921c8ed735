package app.sensor;

import java.util.Comparator;

/**
 * Orders numeric marker keys ascending by their double values.
 */
public final class NumberComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        Number n1 = (Number)o1;
        Number n2 = (Number)o2;
        return Double.compare(n1.doubleValue(), n2.doubleValue());
    }
}
