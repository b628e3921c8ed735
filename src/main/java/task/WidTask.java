package task;

import app.device.ActivityHelper;

import com.dratazo.sdk.core.misc.gcm.PSCFcmListenerService;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

/**
 * Opens the world that a push message names: the wid is kept for the project screen, which goes to
 * it at once when it is shown, or else when it next starts.
 */
public final class WidTask implements Runnable {
    public final int source;
    public final String wid;

    public WidTask(int source, String wid) {
        this.source = source;
        this.wid = wid;
    }

    @Override
    public final void run() {
        if (wid != null) {
            PSCFcmListenerService.pendingWid = wid;
            PSCProjectFolderActivity activity = ActivityHelper.getProjectActivity();
            if (activity != null) {
                activity.handlePendingNotification();
            }
        }
    }
}
