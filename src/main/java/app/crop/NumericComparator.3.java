package app.crop;

import java.util.Comparator;

/**
 * Orders Number values by their double value. Inputs that are not numbers throw
 * ClassCastException.
 */
public final class NumericComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        Number value1 = (Number) a;
        Number value2 = (Number) b;
        return Double.compare(value1.doubleValue(), value2.doubleValue());
    }
}
