/*
 * Completion handler for a channel sync started when switching channels. On success it makes the
 * channel current, records its sync time, applies its appearance and queues the dispatcher on a
 * background thread, passing 500 along. On failure it still applies the appearance and forwards
 * the error to onChannelError the same way.
 */
package app.sync;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCViewer;

import appearance.AppearanceManager;
import callback.GestureDispatcher;
import session.SessionManager;
import tasks.ChannelCallbackRunnable;

public final class ChannelLoadCallback extends PSCChannel.PSCChannelCompleteCallback {

    public final PSCChannel channel;
    public final GestureDispatcher callback;

    public ChannelLoadCallback(PSCChannel channel, GestureDispatcher callback) {
        super();

        this.channel = channel;
        this.callback = callback;
    }

    @Override
    public void onComplete(Object object) {
        PSCViewer.getInstance().setCurrentChannel(channel);

        // ChannelSwitchTask resyncs only when the recorded time is zero or a forced sync is
        // allowed, so recording a time here lets later switches to this channel skip the sync.
        SessionManager.getInstance().updateLastSyncTime(channel);
        AppearanceManager.getInstance().apply(channel);

        if (callback != null) {
            // Passes code 2, as ChannelSyncCallback does; ChannelSwitchTask passes 4 on its path
            // without a sync.
            PSCHelper.THREAD().runOnBackgroundThread(new ChannelCallbackRunnable(callback, 2, channel), 500);
        }
    }

    @Override
    public void onError(PSCException error) {
        AppearanceManager.getInstance().apply(channel);
        if (callback != null) {
            PSCHelper.THREAD().runOnBackgroundThread(() -> callback.onChannelError(channel, error), 500);
        }
    }
}
