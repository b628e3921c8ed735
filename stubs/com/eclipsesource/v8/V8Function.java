// Stand-in for J2V8 on Rhino: only the members this app calls.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/** A script function that Java can call. */
public class V8Function extends V8Object {

    V8Function(V8 runtime, Scriptable function) {
        super(runtime, function);
    }

    /** A null receiver calls it on the global object; null parameters pass none. */
    public Object call(V8Object receiver, V8Array parameters) {
        Context cx = V8.enter();
        try {
            Scriptable self = receiver != null ? receiver.object : runtime.object;
            Object[] args = parameters != null ? parameters.items() : new Object[0];
            return runtime.toJava(((Function) object).call(cx, runtime.object, self, args));
        } finally {
            Context.exit();
        }
    }
}
