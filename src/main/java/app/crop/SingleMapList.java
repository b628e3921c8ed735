/*
 * List created with the given map as its only initial element.
 */
package app.crop;

import java.util.ArrayList;
import java.util.HashMap;

public final class SingleMapList extends ArrayList<Object> {

    public SingleMapList(HashMap hashmap) {
        add(hashmap);
    }
}
