package tasks;

import com.dratazo.sdk.external.PSCChannel;

import callback.GestureDispatcher;

/**
 * Tells the callback that the channel is loaded. The int is the call site's number and changes
 * nothing.
 */
public final class ChannelCallbackRunnable implements Runnable {
    public final GestureDispatcher callback;
    public final PSCChannel channel;

    public ChannelCallbackRunnable(GestureDispatcher callback, int site, PSCChannel channel) {
        this.callback = callback;
        this.channel = channel;
    }

    @Override
    public final void run() {
        callback.onChannelLoaded(channel);
    }
}
