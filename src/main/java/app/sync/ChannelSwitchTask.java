package app.sync;

import tasks.ChannelCallbackRunnable;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

import java.util.ArrayList;

import appearance.AppearanceManager;
import callback.GestureDispatcher;
import session.SessionManager;

public final class ChannelSwitchTask implements Runnable {

    public final boolean forceSync;
    public final PSCChannel channel;
    public final GestureDispatcher callback;

    public ChannelSwitchTask(PSCChannel channel, GestureDispatcher callback) {
        this.forceSync = false;
        this.channel = channel;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Then toogle to new channel
        boolean currentForceSync = this.forceSync;
        PSCChannel currentChannel = this.channel;
        GestureDispatcher currentCallback = this.callback;

        PSCChannel previousChannel = PSCViewer.getInstance().getCurrentChannel();

        // The constructor always sets forceSync to false, so sync starts false here.
        boolean sync = currentForceSync ? SessionManager.getInstance().canSynchronize() : false;
        // A last sync time of 0 means no sync has been recorded for this channel yet, so its first
        // switch always syncs.
        if (SessionManager.getInstance().getLastSyncTime(currentChannel) == 0) {
            sync = true;
        }

        // Cancel all downloads of previous channel
        if (previousChannel != null) {
            // Downloads are cancelled only when switching to a different channel or to none.
            if (currentChannel == null || !previousChannel.isEqual(currentChannel)) {
                ArrayList<PSCPublication> publications = previousChannel.getPublications();
                if (publications != null) {
                    for (PSCPublication publication : publications) {
                        publication.cancelDownload();
                    }
                }
            }
        }

        // Set the channel in the viewer singleton
        PSCViewer.getInstance().setCurrentChannel(currentChannel);

        // A null channel is never synchronized; it takes the direct path below.
        if (currentChannel != null && sync) {
            // New channel to load, call for synchro
            ChannelLoadCallback channelLoadCallback = new ChannelLoadCallback(
                            currentChannel,
                            currentCallback);
            currentChannel.synchronize(channelLoadCallback, true);
        } else {
            // No synchronization, apply the channel directly
            AppearanceManager.getInstance().apply(currentChannel);
            if (currentCallback != null) {
                // The callback runs after 500 ms, the same delay ChannelLoadCallback uses after a
                // sync.
                PSCHelper.THREAD().runOnBackgroundThread(new ChannelCallbackRunnable(currentCallback, 4, currentChannel), 500);
            }
        }
    }

}
