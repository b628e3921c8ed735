// Stand-in for J2V8 on Rhino: only the members this app calls.
package com.eclipsesource.v8;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** A script object of one runtime. Rhino collects it, so release and close free nothing. */
public class V8Object {

    V8 runtime;
    Scriptable object;

    V8Object(V8 runtime, Scriptable object) {
        this.runtime = runtime;
        this.object = object;
    }

    /** A new empty object. */
    public V8Object(V8 runtime) {
        this(runtime, runtime.newObject());
    }

    public V8Object add(String key, int value) {
        ScriptableObject.putProperty(object, key, value);
        return this;
    }

    public V8Object add(String key, V8Object value) {
        ScriptableObject.putProperty(object, key, value.object);
        return this;
    }

    public String[] getKeys() {
        Object[] ids = object.getIds();
        String[] keys = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            keys[i] = String.valueOf(ids[i]);
        }
        return keys;
    }

    public Object get(String key) {
        return runtime.toJava(ScriptableObject.getProperty(object, key));
    }

    public V8Object registerJavaMethod(JavaCallback callback, String jsName) {
        return define(jsName, callback, null);
    }

    public V8Object registerJavaMethod(JavaVoidCallback callback, String jsName) {
        return define(jsName, callback, null);
    }

    /** Calls target's public method javaName with these parameter types. */
    public V8Object registerJavaMethod(Object target, String javaName, String jsName, Class<?>[] types) {
        try {
            return define(jsName, target, target.getClass().getMethod(javaName, types));
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void release() {
    }

    public void close() {
    }

    private V8Object define(String jsName, final Object target, final Method method) {
        ScriptableObject.putProperty(object, jsName, new BaseFunction(runtime.object, ScriptableObject.getFunctionPrototype(runtime.object)) {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable self, Object[] args) {
                V8Object receiver = new V8Object(runtime, self);
                if (target instanceof JavaVoidCallback) {
                    ((JavaVoidCallback) target).invoke(receiver, new V8Array(runtime, cx.newArray(runtime.object, args)));
                    return Undefined.instance;
                }
                if (target instanceof JavaCallback) {
                    return runtime.toJs(((JavaCallback) target).invoke(receiver, new V8Array(runtime, cx.newArray(runtime.object, args))));
                }
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    Object arg = i < args.length ? args[i] : null;
                    values[i] = types[i] == String.class && arg != null ? Context.toString(arg) : runtime.toJava(arg);
                }
                try {
                    return runtime.toJs(method.invoke(target, values));
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return this;
    }
}
