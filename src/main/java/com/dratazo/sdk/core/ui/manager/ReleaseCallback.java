package com.dratazo.sdk.core.ui.manager;

import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

/**
 * A script notice whose payload Java does not keep: the handle it is given is released.
 */
public final class ReleaseCallback implements JavaVoidCallback {

    @Override
    public void invoke(V8Object receiver, V8Array parameters) {
        Object value = parameters.get(0);
        if (value instanceof V8Object) {
            ((V8Object) value).release();
        }
    }
}
