package app.crop;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

/**
 * Orders [key, value] pairs by the value map's "name". A null name throws NullPointerException.
 */
public final class MarkerNameComparator implements Comparator {
    @Override
    public final int compare(final Object o, final Object o2) {
        final String s = (String)((Map) ((ArrayList)o).get(1)).get("name");
        final String s2 = (String) ((Map) ((ArrayList)o2).get(1)).get("name");
        return s.compareTo(s2);
    }
}
