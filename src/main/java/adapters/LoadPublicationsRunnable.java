/*
 * Filters the current channel's publications by the search text, sorts them with the adapter's
 * sort key, and swaps the result into the adapter on the UI thread. run collects the matches into
 * a fresh list on the calling thread. It then posts a task that replaces adapter.publications,
 * redraws the view and runs done.
 */
package adapters;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

import java.util.ArrayList;
import java.util.Locale;

import search.SearchPopupWindow;

/**
 * Reads the current channel's publications off the UI thread, keeps those whose name holds the
 * search text, sorts them, then hands them to the adapter on the UI thread and runs done.
 */
public final class LoadPublicationsRunnable implements Runnable {

    public final PublicationsAdapter adapter;
    public final Runnable done;

    public LoadPublicationsRunnable(PublicationsAdapter adapter, Runnable done) {
        this.adapter = adapter;
        this.done = done;
    }

    @Override
    public void run() {
        // The list is built locally and given to the adapter only inside the UI-thread task, so
        // this thread never changes the adapter's rows.
        final ArrayList<PSCPublication> publications = new ArrayList<>();
        PSCChannel channel = PSCViewer.getInstance().getCurrentChannel();
        ArrayList<PSCPublication> all = channel != null ? channel.getPublications() : null;
        // The query and the names are lowercased with the same locale, so matching ignores case. A
        // null or blank query becomes "", which every name contains, so all publications are kept.
        String query = SearchPopupWindow.query == null ? "" : SearchPopupWindow.query.trim().toLowerCase(Locale.getDefault());
        if (all != null) {
            for (PSCPublication publication : all) {
                // A null name counts as "", so it matches only an empty query.
                String name = publication.getName() == null ? "" : publication.getName().toLowerCase(Locale.getDefault());
                if (name.contains(query)) {
                    publications.add(publication);
                }
            }
        }
        // Sorting happens here, before the hand-off, using sortBy as it is read at this moment.
        SortPublicationsRunnable.sort(publications, adapter.sortBy);
        PSCHelper.THREAD().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.publications = publications;
                adapter.notifyDataSetChanged();
                if (done != null) {
                    done.run();
                }
            }
        });
    }
}
