/*
 * Completion handler for background resyncs started by ChannelSynchronizeTask. On success it sets
 * the channel as current, stores its sync time, applies its appearance and queues the dispatcher
 * on a background thread with code 2; errors are dropped.
 */
package app.sync;

import tasks.ChannelCallbackRunnable;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCViewer;

import appearance.AppearanceManager;
import callback.GestureDispatcher;
import session.SessionManager;

public final class ChannelSyncCallback extends PSCChannel.PSCChannelCompleteCallback {

    public final PSCChannel channel;
    public final GestureDispatcher callback;

    public ChannelSyncCallback(PSCChannel channel, GestureDispatcher callback) {
        super();

        this.channel = channel;
        this.callback = callback;
    }

    @Override
    public void onComplete(Object object) {
        PSCViewer.getInstance().setCurrentChannel(channel);

        SessionManager.getInstance().updateLastSyncTime(channel);

        AppearanceManager.getInstance().apply(channel);

        if (callback != null) {
            // Unlike ChannelLoadCallback, no second argument is passed here, and failures never
            // reach the dispatcher.
            PSCHelper.THREAD().runOnBackgroundThread(new ChannelCallbackRunnable(callback, 2, channel));
        }
    }

    @Override
    public void onError(PSCException error) {
    }

}
