/*
 * Persists a batch of changed cache keys. Each key that still has a model map is saved to local
 * storage under that key, and then files for keys no longer in the cache are deleted. Any
 * exception is reported and ends the batch.
 */
package app.publication;

import app.viewer2.LocalStorage;

import reporting.ErrorReporter;

import java.util.List;
import java.util.TreeMap;

public final class CacheSyncTask implements Runnable {

    public final PublicationCache cache;

    public final List keys;

    public CacheSyncTask(final PublicationCache cache, final List keys) {
        this.cache = cache;
        this.keys = keys;
    }

    @Override
    public final void run() {
        try {
            for (final Object o : this.keys) {
                final String k = (String) o;

                final TreeMap<String, Object> map = this.cache.modelsByPublication.get(k);

                if (map != null) {
                    LocalStorage.getInstance().save(map, k);
                }
            }

            PublicationCache.deleteStaleFiles(this.cache);
        } catch (Exception ex) {
            ErrorReporter.getInstance().reportError(ex);
        }
    }
}
