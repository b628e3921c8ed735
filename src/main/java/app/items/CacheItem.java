package app.items;

import android.text.TextUtils;

import app.cache.ItemCache;

import com.dratazo.sdk.external.PSCException;

import events.DownloadListener;

import java.util.List;

/**
 * A download for one publication version (modules, a data provider's resources), held in
 * ItemCache under its key while it runs, so the same ids are not fetched twice.
 */
public final class CacheItem {
    public final String key;
    public final String publicationId;
    public final long time;
    /** Read by the download's job between its files: once set, the job stops. */
    public volatile boolean released;
    public DownloadListener listener;
    /** Runs once the download is done. */
    public Runnable task;

    public CacheItem(String key, String publicationId, long time, boolean released) {
        this.key = key;
        this.publicationId = publicationId;
        this.time = time;
        this.released = released;
    }

    /** The key of a download of these ids, e.g. (["a","b"], null, 5) gives "a,b_5". */
    public static String buildId(List ids, String prefix, long time) {
        String joined = TextUtils.join(",", ids);
        return (prefix == null ? "" : prefix + "_") + joined + "_" + time;
    }

    /** Drops the callbacks: a download still running reports to no one. */
    public synchronized void release() {
        released = true;
        listener = null;
        task = null;
    }

    /** Cancels the download: its listener hears CanceledByUser and the key is freed. */
    public void delete() {
        DownloadListener current;
        synchronized (this) {
            current = released ? null : listener;
        }
        ItemCache.getInstance().remove(this);
        if (current != null) {
            current.onError(new PSCException(PSCException.PSCExceptionType.CanceledByUser));
        }
    }
}
