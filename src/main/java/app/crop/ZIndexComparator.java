/*
 * Orders ShadowLayout items by ascending z-index; RecyclerContainer.reload uses it to sort the
 * adapter's list.
 */
package app.crop;

import java.util.Comparator;

public final class ZIndexComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        ShadowLayout view1 = (ShadowLayout) o1;
        ShadowLayout view2 = (ShadowLayout) o2;

        return view1.getZindex() - view2.getZindex();
    }
}
