package com.dratazo.sdk.core.ui.manager;

import task.ResultCallback;

/**
 * Runs the runnable once the joined results have all succeeded.
 */
public final class RunnableCompletion implements ResultCallback {
    public final Runnable runnable;

    public RunnableCompletion(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onResult(Object result) {
        runnable.run();
    }
}
