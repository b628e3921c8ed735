/*
 * A Runnable that, when run, removes one user delegate from the dispatcher's list, doing nothing
 * if it is absent.
 */
package app.viewer2;

import com.dratazo.sdk.external.PSCViewer;

public final class RemoveUserDelegateTask implements Runnable {
    public final ViewerEventDispatcher dispatcher;
    public final PSCViewer.PSCUserDelegate delegate;

    public final void run() {
        dispatcher.userDelegates.remove(delegate);
    }

    public RemoveUserDelegateTask(ViewerEventDispatcher dispatcher, PSCViewer.PSCUserDelegate delegate) {
        this.dispatcher = dispatcher;
        this.delegate = delegate;
    }
}
