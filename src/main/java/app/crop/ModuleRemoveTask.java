/*
 * Deletes the cache item whose id is built from a module id list, the same kind of id
 * ModuleDownloadTask gives a downloaded item.
 */
package app.crop;

import app.cache.ItemCache;
import app.items.CacheItem;

import java.util.ArrayList;

public final class ModuleRemoveTask implements Runnable {

    public final ArrayList moduleIds;

    public ModuleRemoveTask(ArrayList arraylist) {
        moduleIds = arraylist;
    }

    @Override
    public final void run() {
        String id = CacheItem.buildId(moduleIds, null, 0L);
        CacheItem resource = ItemCache.getInstance().get(id);
        // Nothing happens when no item with that id is cached.
        if (resource != null)
            resource.delete();
    }
}
