/*
 * Asks the fragment's recycler view to refresh every row, passing false. Nothing happens while
 * that view is null.
 */
package tasks;

import com.dratazo.viewer.activity.publications.publications.PublicationsListFragment;

/**
 * Applies the current appearance to the visible rows.
 */
public final class RefreshRunnable implements Runnable {

    public final PublicationsListFragment fragment;

    public RefreshRunnable(PublicationsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.recyclerView != null) {
            fragment.recyclerView.refreshAll(false);
        }
    }
}
