package com.dratazo.sdk.core.ui.manager;

import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

/**
 * A script notice that needs nothing from Java: the call just returns.
 */
public final class ExitCallback implements JavaVoidCallback {

    @Override
    public void invoke(V8Object receiver, V8Array parameters) {
    }
}
