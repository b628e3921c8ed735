package app.crop;

import promise.FailureCallback;
import rejection.Rejection;

/**
 * Any failure marks the owner's content as not loaded. The argument must be a Rejection or null.
 */
public final class ResultHandler implements FailureCallback {
    public final ContainerBaseView owner;

    @Override
    public final void onFail(Object o) {
        Rejection error = (Rejection)o;
        owner.onContentLoaded(false, owner.defaultAnimationMode);
    }

    public ResultHandler(ContainerBaseView v) {
        owner = v;
    }
}
