package common;

import java.util.ArrayList;
import java.util.Collection;

/** Constants read by the views, and list helpers. */
public final class AppConstants {
    public static final int FLAGS = 0;
    public static final int MODE = 0;
    public static final int STATE = 0;
    public static final int LOG_LEVEL = 0;

    /** The items in iteration order, as a new list; empty for null. */
    public static <T> ArrayList<T> toList(Iterable<T> items) {
        ArrayList<T> list = new ArrayList<T>();
        if (items != null) {
            for (T item : items) {
                list.add(item);
            }
        }
        return list;
    }

    public static <T> ArrayList<T> toArrayList(Iterable<T> items) {
        return toList(items);
    }

    /** The items of first that are not in second, in first's order. */
    public static <T> ArrayList<T> subtract(Iterable<T> first, Collection<?> second) {
        ArrayList<T> list = toList(first);
        if (second != null) {
            list.removeAll(second);
        }
        return list;
    }

    public static <T> ArrayList<T> difference(Iterable<T> first, Collection<?> second) {
        return subtract(first, second);
    }
}
