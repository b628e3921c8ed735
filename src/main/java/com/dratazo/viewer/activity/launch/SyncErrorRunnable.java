package com.dratazo.viewer.activity.launch;

import com.dratazo.sdk.external.PSCViewer;

/**
 * Shows a failed user sync on the UI thread, as the launcher's error dialog with Retry.
 */
public final class SyncErrorRunnable implements Runnable {
    public final LoginHelper.SyncListener listener;
    public final String message;

    public SyncErrorRunnable(LoginHelper.SyncListener listener, String message) {
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void run() {
        LauncherActivity launcher = (LauncherActivity) listener.host.activity;
        launcher.showErrorDialog(PSCViewer.getInstance().getCurrentChannel(), launcher.linkMetadata, message);
    }
}
