/*
 * Called once a transaction's joined results succeed; the results are ignored, and only the
 * transaction id reaches the script.
 */
package com.dratazo.sdk.core.ui.manager;

import task.ResultCallback;

/**
 * Tells the script that every unit a transaction created is ready.
 */
public final class TransactionCompletedCallback implements ResultCallback {
    public final UnitManager manager;
    public final String transactionId;

    public TransactionCompletedCallback(UnitManager manager, String transactionId) {
        this.manager = manager;
        this.transactionId = transactionId;
    }

    @Override
    public void onResult(Object results) {
        // The id is placed inside single quotes as it is, so it is expected to contain no quote
        // character.
        manager.evaluateScript("window.core.transactionCompleted('" + transactionId + "')", null);
    }
}
