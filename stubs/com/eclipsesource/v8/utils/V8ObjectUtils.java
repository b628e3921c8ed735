// Stand-in for J2V8 on Rhino: only the members this app calls.
package com.eclipsesource.v8.utils;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class V8ObjectUtils {

    /** Turns a script value into what the Java side keeps. */
    public interface TypeAdapter {
        Object adapt(Object value);
    }

    private V8ObjectUtils() {
    }

    /** Each item of the array as the adapter gives it. */
    public static List<Object> toList(V8Array array, TypeAdapter adapter) {
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(adapter.adapt(array.get(i)));
        }
        return list;
    }

    public static V8Object toV8Object(V8 runtime, Map<String, ?> map) {
        return runtime.wrap(map);
    }

    public static V8Array toV8Array(V8 runtime, List<?> list) {
        return (V8Array) runtime.wrap(list);
    }
}
