/*
 * Failure callback that reports a failed update for the owning ChildContainerWidget at its current
 * update mode; the cast means the value must be a Rejection or null.
 */
package app.crop;

import task.FailureCallback;
import task.Rejection;

public final class ResultHandler implements FailureCallback {
    public final ChildContainerWidget owner;

    @Override
    public final void onFail(Object o) {
        Rejection error = (Rejection)o;
        owner.applyUpdate(false, owner.updateMode);
    }

    public ResultHandler(ChildContainerWidget v) {
        owner = v;
    }
}
