package app.crop;

import java.util.Comparator;

/**
 * Puts lower z-index first. Collections.sort is stable, so equal z-indexes keep their order.
 */
public final class ZIndexComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        GestureBaseView view1 = (GestureBaseView) o1;
        GestureBaseView view2 = (GestureBaseView) o2;

        return view1.getZindex() - view2.getZindex();
    }
}
