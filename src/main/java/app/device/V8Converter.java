/*
 * Recursively walks script objects and arrays, copying each into a Java map or list. Every nested
 * handle is released once its copy is made.
 */
package app.device;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.utils.V8ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Deep-copies script values into plain Java ones, so they stay valid off the runtime thread:
 * objects become HashMap, arrays ArrayList, functions null; other values are kept.
 */
public final class V8Converter {

    /**
     * Lets V8ObjectUtils send each value through convert.
     */
    public static final V8ObjectUtils.TypeAdapter typeAdapter = new V8ObjectUtils.TypeAdapter() {
        @Override
        public Object adapt(Object value) {
            return convert(value);
        }
    };

    public static Object convert(Object value) {
        if (value instanceof V8Function) {
            // A function inside an array becomes a null entry; inside an object, its key maps to
            // null.
            return null;
        }
        if (value instanceof V8Array) {
            V8Array array = (V8Array) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convertAndRelease(array.get(i)));
            }
            return list;
        }
        if (value instanceof V8Object) {
            V8Object object = (V8Object) value;
            HashMap<String, Object> map = new HashMap<>();
            for (String key : object.getKeys()) {
                map.put(key, convertAndRelease(object.get(key)));
            }
            return map;
        }
        return value;
    }

    /**
     * Releases each child in finally, even when its copy throws; the top-level value passed to
     * convert is left for its caller to release.
     */
    private static Object convertAndRelease(Object value) {
        try {
            return convert(value);
        } finally {
            if (value instanceof V8Object) {
                ((V8Object) value).release();
            }
        }
    }
}
