package tasks;

import android.view.View;

import com.dratazo.viewer.activity.publications.publications.PublicationsListFragment;

/**
 * While a channel syncs, shows the list's spinner and takes no taps; afterwards hides it again.
 */
public final class SyncStateUpdater implements Runnable {

    public final PublicationsListFragment fragment;
    public final boolean syncing;

    public SyncStateUpdater(PublicationsListFragment fragment, boolean syncing) {
        this.fragment = fragment;
        this.syncing = syncing;
    }

    @Override
    public void run() {
        if (fragment.progressBar != null) {
            fragment.progressBar.setVisibility(syncing ? View.VISIBLE : View.GONE);
        }
        if (fragment.recyclerView != null) {
            fragment.recyclerView.setEnabled(!syncing);
        }
    }
}
