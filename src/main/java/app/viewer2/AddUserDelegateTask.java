/*
 * A Runnable that, when run, adds one user delegate to the dispatcher's userDelegates list,
 * skipping one already present so it hears each event once.
 */
package app.viewer2;

import com.dratazo.sdk.external.PSCViewer;

public final class AddUserDelegateTask implements Runnable {
    public final ViewerEventDispatcher dispatcher;
    public final PSCViewer.PSCUserDelegate delegate;

    public final void run() {
        if (!dispatcher.userDelegates.contains(delegate)) {
            dispatcher.userDelegates.add(delegate);
        }
    }

    public AddUserDelegateTask(ViewerEventDispatcher dispatcher, PSCViewer.PSCUserDelegate delegate) {
        this.dispatcher = dispatcher;
        this.delegate = delegate;
    }
}
