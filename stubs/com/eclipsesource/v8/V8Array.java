// Stand-in for J2V8 on Rhino: only the members this app calls.
package com.eclipsesource.v8;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/** A script array. */
public class V8Array extends V8Object {

    V8Array(V8 runtime, Scriptable array) {
        super(runtime, array);
    }

    public int length() {
        return ((Number) ScriptableObject.getProperty(object, "length")).intValue();
    }

    /** String, Integer, Double, Boolean, V8Object/V8Array/V8Function, or null for null and undefined. */
    public Object get(int index) {
        return index < length() ? runtime.toJava(ScriptableObject.getProperty(object, index)) : null;
    }

    Object[] items() {
        Object[] items = new Object[length()];
        for (int i = 0; i < items.length; i++) {
            items[i] = ScriptableObject.getProperty(object, i);
        }
        return items;
    }
}
