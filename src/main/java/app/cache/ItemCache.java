package app.cache;

import app.items.CacheItem;

import java.util.HashMap;

public final class ItemCache {
    public HashMap<String, CacheItem> items;

    // Shared instance
    public static ItemCache instance;

    public ItemCache() {
        items = new HashMap<>();
    }

    public static ItemCache getInstance() {
        if (instance == null) instance = new ItemCache();
        return instance;
    }

    public synchronized void put(CacheItem item) {
        if (item.key == null || items.containsKey(item.key)) return;
        items.put(item.key, item);
    }

    public synchronized CacheItem get(String key) {
        if (key != null && items.containsKey(key)) return items.get(key);
        return null;
    }

    public synchronized void remove(CacheItem item) {
        if (item == null) return;
        if (item.key != null && items.containsKey(item.key)) {
            items.remove(item.key);
        }
        item.release();
    }
}
