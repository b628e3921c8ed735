/*
 * Starts a refresh of the viewer's current channel. It reads the channel's publication list before
 * the sync and hands it to a PublicationsUpdateCallback for later comparison, then runs the sync
 * on a background thread. With no current channel nothing happens.
 */
package app.sync;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

import java.util.ArrayList;

public final class ChannelSyncTask implements Runnable {

    public ChannelSyncTask() {
    }

    @Override
    public void run() {
        PSCChannel currentChannel = PSCViewer.getInstance().getCurrentChannel();

        if (currentChannel != null) {
            ArrayList<PSCPublication> currentPublications = currentChannel.getPublications();

            PublicationsUpdateCallback publicationsUpdateCallback = new PublicationsUpdateCallback(currentPublications);

            PSCHelper.THREAD().runOnBackgroundThread(new ChannelSynchronizeTask(currentChannel, publicationsUpdateCallback));

        }
    }

}
