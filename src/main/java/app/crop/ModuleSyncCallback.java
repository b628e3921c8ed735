/*
 * Script callback that takes a module description from the script side, brings the cached asset
 * files in line with it, and strips removed module ids from the session's cached item list. The
 * owner view supplies the session, and removedIds is fixed at construction. onResult converts the
 * V8 object to a Map and collects its asset names. It deletes every cached resource that is not
 * among them, registers them for the session, and then edits the "m_i" entry for the session's
 * time. It notifies the store with the publication id.
 */
package app.crop;

import com.eclipsesource.v8.V8Object;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import app.device.V8Converter;
import app.js.AssetFileCollector;
import app.publication.PublicationCache;
import app.publication.PublicationSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ModuleSyncCallback extends UnitManager.ScriptCallback {
    public final ModuleLoaderView owner;
    public final ArrayList removedIds;

    public ModuleSyncCallback(ModuleLoaderView owner, ArrayList removedIds) {
        this.owner = owner;
        this.removedIds = removedIds;
    }

    @Override
    public final void onResult(V8Object json) {
        PublicationSession session = owner.getCurrentProject();
        // With no session, nothing changes, not even files on disk.
        if (session == null) return;
        Map modules = (Map) V8Converter.convert(json);

        PublicationCache cache = PublicationCache.getInstance();
        TreeSet<String> existing = cache.getAllResources();
        TreeSet<String> fileSet = AssetFileCollector.collectAssetNames(modules);
        // Leaves only resources the new set no longer names. Example: existing {a,b,c} and fileSet
        // {b,c,d} leave {a}, so only a's files are deleted.
        existing.removeAll(fileSet);
        PublicationCache.deleteFiles(existing);
        cache.addResources(session.publicationId, session.time, fileSet, true);

        TreeSet removeSet = new TreeSet<>(removedIds);
        String publicationId = session.publicationId;
        long time = session.time;
        TreeMap<Long, HashMap> PublicationList = cache.getPublicationMap(publicationId, false);
        // With no map for the publication or no entry for this time, the item list is left as it
        // is.
        if (PublicationList == null) return;
        HashMap HashMap = PublicationList.get(time);
        // An empty removedIds changes nothing and sends no notification.
        if (HashMap == null || removeSet.size() <= 0) return;
        String itemsKey = "m_i";
        if (HashMap.containsKey(itemsKey)) {
            Object obj = HashMap.get(itemsKey);
            if (obj instanceof ArrayList) {
                // A stored ArrayList becomes a sorted TreeSet and is written back as one. Example:
                // ["x","y"] with {"y"} removed is stored as TreeSet {x}, and removing every id
                // drops the key.
                obj = new TreeSet((ArrayList) obj);
            }
            TreeSet itemTreeSet = (TreeSet) obj;
            if (itemTreeSet != null) {
                itemTreeSet.removeAll(removeSet);
            }
            if (itemTreeSet == null || itemTreeSet.size() <= 0) {
                HashMap.remove(itemsKey);
            } else {
                HashMap.put(itemsKey, itemTreeSet);
            }
            // The store is notified only when the "m_i" key was present.
            cache.store.onNext(publicationId);
        }
    }
}
