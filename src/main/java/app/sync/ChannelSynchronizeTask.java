/*
 * Runs one channel sync, only when the channel is non-null and SessionManager allows syncing,
 * reporting to a ChannelSyncCallback that wraps the given dispatcher.
 */
package app.sync;

import com.dratazo.sdk.external.PSCChannel;

import callback.GestureDispatcher;
import session.SessionManager;

public final class ChannelSynchronizeTask implements Runnable {

    public final PSCChannel channel;
    public final GestureDispatcher callback;

    /**
     * Takes a PublicationsUpdateCallback but stores it as the GestureDispatcher it extends.
     */
    public ChannelSynchronizeTask(PSCChannel channel, PublicationsUpdateCallback callback) {
        this.channel = channel;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (channel != null) {
            if (SessionManager.getInstance().canSynchronize()) {
                channel.synchronize(new ChannelSyncCallback(channel, callback), true);
            }
        }
    }

}
