/*
 * A Runnable that, when run, removes one channel delegate from the dispatcher's list. Removing a
 * delegate that is not registered does nothing.
 */
package app.viewer2;

import com.dratazo.sdk.external.PSCViewer;

public final class RemoveChannelDelegateTask implements Runnable {
    public final ViewerEventDispatcher dispatcher;
    public final PSCViewer.PSCChannelDelegate delegate;

    public final void run() {
        dispatcher.channelDelegates.remove(delegate);
    }

    public RemoveChannelDelegateTask(ViewerEventDispatcher dispatcher,
                                     PSCViewer.PSCChannelDelegate delegate
    ) {
        this.dispatcher = dispatcher;
        this.delegate = delegate;
    }
}
