package lists;

import java.util.ArrayList;
import java.util.List;

public final class ListDiff {
    /**
     * The entries of from that to does not contain, in from's order.
     */
    public static ArrayList difference(List from, List to) {
        ArrayList result = new ArrayList();
        for (Object item : from) {
            if (!to.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
