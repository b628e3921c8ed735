/*
 * Holds cache items in one map keyed by each item's key, guarded by the instance lock, with a
 * shared instance created lazily by getInstance.
 */
package app.cache;

import app.items.CacheItem;

import java.util.HashMap;

public final class ItemCache {
    public HashMap<String, CacheItem> entries;

    // Shared instance
    public static ItemCache instance;

    public ItemCache() {
        entries = new HashMap<>();
    }

    public static synchronized ItemCache getInstance() {
        if (instance == null) instance = new ItemCache();
        return instance;
    }

    public synchronized void put(CacheItem item) {
        // A null key or a key already present leaves the map unchanged, so the first item stored
        // under a key wins.
        if (item.key == null || entries.containsKey(item.key)) return;
        entries.put(item.key, item);
    }

    public synchronized CacheItem get(String key) {
        if (key != null && entries.containsKey(key)) return entries.get(key);
        return null;
    }

    public synchronized void remove(CacheItem item) {
        if (item == null) return;
        // The mapping is removed only when it holds this very item, but release runs on the item
        // either way.
        if (item.key != null && entries.get(item.key) == item) {
            entries.remove(item.key);
        }
        item.release();
    }
}
