/*
 * A Runnable that, when run, adds one channel delegate to the dispatcher's channelDelegates list,
 * skipping it if the list already contains it, so a delegate is not notified twice per event.
 */
package app.viewer2;

import com.dratazo.sdk.external.PSCViewer;

public final class AddChannelDelegateTask implements Runnable {
    public final ViewerEventDispatcher dispatcher;
    public final PSCViewer.PSCChannelDelegate delegate;

    public final void run() {
        if (!dispatcher.channelDelegates.contains(delegate)) {
            dispatcher.channelDelegates.add(delegate);
        }
    }

    public AddChannelDelegateTask(ViewerEventDispatcher dispatcher, PSCViewer.PSCChannelDelegate delegate) {
        this.dispatcher = dispatcher;
        this.delegate = delegate;
    }
}
