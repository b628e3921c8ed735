package com.dratazo.sdk.core.ui.manager;

import com.dratazo.sdk.external.PSCException;

import app.publication.ManagerListener;

/**
 * Result of window.main. The core reports that it is ready through coreInitialized; a main that
 * throws (unreadable project data, say) fails the session instead of leaving it waiting.
 */
public final class V8InstantiateCallback extends UnitManager.ScriptCallback {
    public final PSCV8Manager manager;

    public V8InstantiateCallback(PSCV8Manager manager) {
        this.manager = manager;
    }

    @Override
    public void onError(Exception e) {
        ManagerListener listener = (ManagerListener) manager.dataSource;
        if (listener != null && listener.callback != null) {
            listener.callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
        }
    }
}
