/*
 * After a publication download finishes, replaces any notices on the project folder activity with
 * a success notice; tapping the notice reloads the publication currently open in the viewer.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

import app.device.ActivityNotifier;
import app.device.MainThreadExecutor;

import com.dratazo.app.R;

public final class ProjectFolderDownloadCallback extends PSCPublication.PSCPublicationDownloadCallback {
    public final PSCProjectFolderActivity activity;

    public ProjectFolderDownloadCallback(final PSCProjectFolderActivity theActivity) {
        super();
        this.activity = theActivity;
    }

    @Override
    public final void onComplete(final PSCPublication publication) {
        // The notices are cleared and shown only inside this runnable, which is posted to the UI
        // thread.
        MainThreadExecutor.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                ActivityNotifier.clear(activity);
                // The notice is placed in the psc_project_folder_content container and shows the
                // updated_notification_message string.
                ActivityNotifier.show(activity, PSCHelper.PSCNotificationType.Success, activity.getResources().getString(R.string.updated_notification_message), -1, (ViewGroup) activity.findViewById(R.id.psc_project_folder_content), new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // The completed publication is not passed here, so the viewer reloads
                        // whichever publication is current, with false as the flag.
                        PSCViewer.getInstance().reloadCurrentPublication(false);
                    }
                });
            }
        });
    }
}
