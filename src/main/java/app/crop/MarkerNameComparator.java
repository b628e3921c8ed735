/*
 * Orders [key, marker] pairs by the "name" string of each pair's marker map; MapWidget sorts its
 * marker keys with it.
 */
package app.crop;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

public final class MarkerNameComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        Map map = (Map) ((ArrayList) obj).get(1);
        Map map2 = (Map) ((ArrayList) obj2).get(1);
        return ((String) map.get("name")).compareTo((String) map2.get("name"));
    }
}
