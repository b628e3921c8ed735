/*
 * Orders publications by a sort key in two ways. The static sort works inside a list that is still
 * being loaded. run sorts the adapter's current list in place, then redraws the adapter and runs
 * done.
 */
package adapters;

import com.dratazo.sdk.external.PSCPublication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Orders the adapter's rows by its sortBy ("name", or "date" for the newest first; anything else
 * keeps the channel's order), then runs done. Runs on the UI thread.
 */
public final class SortPublicationsRunnable implements Runnable {

    public final PublicationsAdapter adapter;
    public final Runnable done;

    public SortPublicationsRunnable(PublicationsAdapter adapter, Runnable done) {
        this.adapter = adapter;
        this.done = done;
    }

    /**
     * "name" compares names ignoring case, and "date" puts the largest updated date first. Any
     * other key, null included, leaves the list as it is. Collections.sort is stable, so ties keep
     * their earlier order.
     */
    public static void sort(ArrayList<PSCPublication> publications, String sortBy) {
        if ("name".equals(sortBy)) {
            Collections.sort(publications, new Comparator<PSCPublication>() {
                @Override
                public int compare(PSCPublication a, PSCPublication b) {
                    // String.valueOf turns a null name into the text "null", so such a row sorts
                    // as that text instead of throwing.
                    return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
                }
            });
        } else if ("date".equals(sortBy)) {
            Collections.sort(publications, new Comparator<PSCPublication>() {
                @Override
                public int compare(PSCPublication a, PSCPublication b) {
                    // Comparing b before a gives descending order: updated dates 5 and 9 put the 9
                    // first.
                    return Long.compare(b.getUpdatedDate(), a.getUpdatedDate());
                }
            });
        }
    }

    @Override
    public void run() {
        // Sorts the list the adapter already holds, in place, then asks the adapter to redraw
        // every row.
        sort(adapter.publications, adapter.sortBy);
        adapter.notifyDataSetChanged();
        if (done != null) {
            done.run();
        }
    }
}
