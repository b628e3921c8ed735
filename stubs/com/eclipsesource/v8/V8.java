// Stand-in for J2V8 on Rhino: only the members this app calls. Each runtime is one Rhino global
// scope, run interpreted (as Android needs) from whichever thread calls it.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

import java.util.List;
import java.util.Map;

/** A script runtime; the runtime object is its global object. */
public class V8 extends V8Object {

    private V8() {
        super(null, null);
        runtime = this;
        Context cx = enter();
        try {
            object = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    /** The global object is also reachable as globalAlias. */
    public static V8 createV8Runtime(String globalAlias) {
        V8 v8 = new V8();
        if (globalAlias != null) {
            v8.object.put(globalAlias, v8.object, v8.object);
        }
        return v8;
    }

    /** Script errors throw a RuntimeException. */
    public void executeVoidScript(String script) {
        Context cx = enter();
        try {
            cx.evaluateString(object, script, "script", 1, null);
        } finally {
            Context.exit();
        }
    }

    public void release(boolean reportMemoryLeaks) {
        object = null;
    }

    static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    Scriptable newObject() {
        Context cx = enter();
        try {
            return cx.newObject(object);
        } finally {
            Context.exit();
        }
    }

    /** Map or List as a new script object or array (for V8ObjectUtils). */
    public V8Object wrap(Object value) {
        return (V8Object) toJava(toJs(value));
    }

    /** A script value as J2V8 gives it: whole numbers as Integer, undefined as null. */
    Object toJava(Object value) {
        if (value instanceof Wrapper) {
            return ((Wrapper) value).unwrap();
        }
        if (value instanceof Function) {
            return new V8Function(this, (Scriptable) value);
        }
        if (value instanceof NativeArray) {
            return new V8Array(this, (Scriptable) value);
        }
        if (value instanceof Scriptable) {
            return new V8Object(this, (Scriptable) value);
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Number && !(value instanceof Integer)) {
            double d = ((Number) value).doubleValue();
            return d == (int) d ? (Object) (int) d : (Object) d;
        }
        return value instanceof Boolean || value instanceof Integer ? value : null;
    }

    /** A Java value for the script; a Map becomes an object and a List an array, deeply. */
    Object toJs(Object value) {
        if (value instanceof V8Object) {
            return ((V8Object) value).object;
        }
        if (value instanceof Map) {
            Scriptable o = newObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                o.put(String.valueOf(e.getKey()), o, toJs(e.getValue()));
            }
            return o;
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            Object[] items = new Object[list.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = toJs(list.get(i));
            }
            Context cx = enter();
            try {
                return cx.newArray(object, items);
            } finally {
                Context.exit();
            }
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        return Context.javaToJS(value, object);
    }
}
