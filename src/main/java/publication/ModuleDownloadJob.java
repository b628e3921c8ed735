package publication;

import android.net.Uri;
import android.text.TextUtils;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.TreeSet;

import app.cache.ItemCache;
import app.device.AssetFiles;
import app.device.JsonUtil;
import app.device.MainThreadExecutor;
import app.items.CacheItem;
import app.network.HostConfig;
import app.publication.PublicationCache;
import app.publication.PublicationSession;
import app.publication2.DefaultPublication;
import events.DownloadListener;

/**
 * Downloads the resources of some items (modules, or what a data provider's schema refers to) of
 * the open publication version: asks the content server for the folder version with these item
 * ids, fetches the resources not cached yet, and records them and the ids on the version. The
 * CacheItem's listener follows the progress; its task runs once all is there. Once the item is
 * released (deleted: cancelled), the job stops and keeps none of the files it fetched.
 */
public final class ModuleDownloadJob implements Runnable {
    public final PublicationSession session;
    public final CacheItem resource;
    public final ArrayList ids;
    /** The version's resources, and those of them this job fetched (not cached before). */
    public ArrayList<String> paths;
    public final TreeSet<String> fetched = new TreeSet<>();

    public ModuleDownloadJob(PublicationSession session, CacheItem resource, ArrayList ids) {
        this.session = session;
        this.resource = resource;
        this.ids = ids == null ? new ArrayList() : ids;
    }

    @Override
    public final void run() {
        MainThreadExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    download();
                    finish(null);
                } catch (PSCException e) {
                    finish(e);
                }
            }
        });
    }

    public final void download() throws PSCException {
        PSCPublication current = app.publication2.PublicationCache.getInstance().currentPublication;
        if (!(current instanceof DefaultPublication)) {
            throw new PSCException(PSCException.PSCExceptionType.NoFolders);
        }
        DefaultPublication publication = (DefaultPublication) current;
        HashMap version;
        try {
            String url = HostConfig.getBaseUrl() + "/api/folders/get/" + session.publicationId + ".json?m_i="
                    + Uri.encode(TextUtils.join(",", ids));
            version = JsonUtil.fromJson(HashMap.class, new String(publication.get(url), "UTF-8"));
        } catch (PSCException e) {
            throw e;
        } catch (Exception e) {
            throw new PSCException(PSCException.PSCExceptionType.WebServiceFailed, e);
        }
        if (version == null || !(version.get("r") instanceof ArrayList)) {
            throw new PSCException(PSCException.PSCExceptionType.ParsingJSON);
        }
        paths = (ArrayList<String>) version.get("r");
        for (int i = 0; i < paths.size(); i++) {
            if (resource.released) {
                throw new PSCException(PSCException.PSCExceptionType.CanceledByUser);
            }
            if (!AssetFiles.getFile(paths.get(i)).exists()) {
                fetched.add(paths.get(i));
            }
            publication.fetchResource(paths.get(i));
            progress(100f * (i + 1) / paths.size());
        }
    }

    /** On the main thread, for a job not cancelled: the resources and ids go on the version. */
    public final void record() {
        PublicationCache cache = PublicationCache.getInstance();
        cache.addResources(session.publicationId, session.time, new TreeSet<>(paths), false);
        TreeMap<Long, HashMap> versions = cache.getPublicationMap(session.publicationId, false);
        HashMap entry = versions == null ? null : versions.get(session.time);
        if (entry != null) {
            TreeSet<String> items = cache.getItemSet(session.time, session.publicationId);
            items = items == null ? new TreeSet<String>() : new TreeSet<>(items);
            items.addAll(ids);
            entry.put("m_i", items);
            cache.store.onNext(session.publicationId);
        }
    }

    public final void progress(final float value) {
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                DownloadListener listener = resource.listener;
                if (listener != null && !resource.released) listener.onProgress(value);
            }
        });
    }

    /**
     * On the main thread, two posts after the job's end, so that a cancel the script sent before
     * then (UnitManager posts ModuleRemoveTask) is seen first: frees the key, then records and
     * tells the listener and runs the task, or drops the fetched files of a released job.
     */
    public final void finish(final PSCException error) {
        MainThreadExecutor.post(() -> MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                DownloadListener listener;
                Runnable task;
                boolean released;
                synchronized (resource) {
                    released = resource.released;
                    listener = resource.released ? null : resource.listener;
                    task = resource.released ? null : resource.task;
                }
                // Read first: freeing the key releases the item's callbacks.
                ItemCache.getInstance().remove(resource);
                if (released) {
                    PublicationCache.deleteFiles(fetched);
                    return;
                }
                if (error != null) {
                    if (listener != null) listener.onError(error);
                    return;
                }
                record();
                if (listener != null) listener.onComplete();
                if (task != null) task.run();
            }
        }));
    }
}
