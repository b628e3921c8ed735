/*
 * Sets the loading activity's progress bar to a fixed value when run. The constructor accepts a
 * PublicationActivity and stores it as FullscreenLoadingActivity.
 */
package app.loading;

import com.dratazo.viewer.activity.publication.PublicationActivity;

public final class ProgressUpdateRunnable implements Runnable {
    
    public final FullscreenLoadingActivity activity;

    public final int progress;

    public ProgressUpdateRunnable(final PublicationActivity activity, final int progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public final void run() {
        activity.progressBar.setProgress(progress);
    }
}
