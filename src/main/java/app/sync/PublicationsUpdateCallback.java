/*
 * After a channel resync, compares the refreshed publication list with the list captured before
 * the sync. If they differ, it shows an UpdateDialog on the UI thread that can relaunch the
 * launcher. Sync errors are ignored.
 */
package app.sync;

import android.content.Context;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.viewer.application.Application;

import java.util.ArrayList;

import callback.GestureDispatcher;
import ui.dialog.UpdateDialog;

public final class PublicationsUpdateCallback extends GestureDispatcher {

    public final ArrayList publications;

    public PublicationsUpdateCallback(ArrayList publications) {
        super();

        this.publications = publications;
    }

    @Override
    public void onChannelError(PSCChannel channel, PSCException error) {
    }

    @Override
    public void onChannelLoaded(PSCChannel channel) {

        ArrayList<PSCPublication> refreshedPublications = channel.getPublications();

        // An update is assumed unless both lists exist and have the same size; a change in count
        // alone, say 5 before and 6 after, shows the dialog without checking entries.
        boolean update = true;
        if (refreshedPublications != null && publications != null && refreshedPublications.size() == publications.size()) {
            update = false;
            // Each non-null publication overwrites the flag with its own pending-update state, and
            // the loop stops at the first true. Null entries keep the previous value, so
            // equal-sized lists with no pending updates give false.
            for (int t = 0; t < refreshedPublications.size(); t++) {
                PSCPublication r = refreshedPublications.get(t);
                if (r != null) {
                    update = r.isUpdateWaitingToDownload() || r.isUpdateWaitingToDisplay();
                }
                if (update) {
                    break;
                }
            }
        }


        if (update) {
            // A dialog needs an activity window, so the current activity is used.
            Context context = Application.instance.getCurrentContext();

            LauncherRefreshTask launcherRefreshTask = new LauncherRefreshTask();
            // Cancel only closes the dialog.
            Runnable cancelCallback = () -> { };

            PSCHelper.THREAD().runOnUiThread(new UpdateDialog(context, launcherRefreshTask, cancelCallback));
        }
    }
}
