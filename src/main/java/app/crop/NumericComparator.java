package app.crop;

import java.util.Comparator;

public final class NumericComparator implements Comparator {

    @Override
    public final int compare(Object obj, Object obj2) {
        // Compares by double value so mixed Number types sort together; any other type fails the
        // cast.
        return Double.compare(((Number) obj).doubleValue(), ((Number) obj2).doubleValue());
    }

}
