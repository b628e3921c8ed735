/*
 * Wraps a PSCPublicationModel that is looked up again in PublicationCache on every call, so a
 * publication whose model is gone reports null, 0 or false. download moves state from None through
 * Preparing, Downloading and Caching back to None on a background thread. Unless silent, it posts
 * viewer event 1 before the work, 2 on each progress step, 3 after success and 4 after failure.
 * fetch pulls the folder's version record and each listed resource, then records the version in
 * app.publication.PublicationCache and the project's d_ fields. cancelDownload only sets a flag,
 * which copy checks between chunks and fetch checks after the resource loop.
 */
package app.publication2;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.viewer.application.Application;

import app.core.ConnectivityUtil;
import app.device.AssetFiles;
import app.device.JsonUtil;
import app.device.MainThreadExecutor;
import app.network.GetRequest;
import app.network.HostConfig;
import app.publications.PublicationSyncCallback;
import app.viewer2.ViewerEventDispatcher;
import streams.BufferSizes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The publication of one cached PSCPublicationModel. A download fetches the current folder's
 * project data ("m"), item ids ("m_i") and resource list ("r") from the content server, then each
 * resource into the asset cache (zips under extracts/ or textures/ extracted into a directory), and
 * stores the version in app.publication.PublicationCache under the folder id and updated_at.
 */
public final class DefaultPublication extends PSCPublication {
    /**
     * Written on the download thread and read from others; any value other than None means a
     * download is running.
     */
    public volatile PSCPublicationDownloadState state = PSCPublicationDownloadState.None;
    /**
     * Percentage of resources fetched, from 0 to 100.
     */
    public volatile float progress;
    /**
     * Set by cancelDownload and cleared at the start of each download.
     */
    public volatile boolean cancelled;

    public final PSCPublicationModel getModel() {
        return PublicationCache.getInstance().findModel(this);
    }

    @Override
    public String getId() {
        PSCPublicationModel model = getModel();
        return model != null ? model.getPublicationId() : null;
    }

    @Override
    public String getName() {
        PSCPublicationModel model = getModel();
        return model != null ? model.getName() : null;
    }

    @Override
    public Uri getIconUri() {
        PSCPublicationModel model = getModel();
        if (model == null || model.getIconId() == null) {
            return null;
        }
        // Built from the resources host, "/resource/", the icon id and a fixed suffix.
        return Uri.parse(HostConfig.getResourcesUrl() + "/resource/" + model.getIconId() + "-2x_fill_200_200");
    }

    @Override
    public Drawable getPlaceHolder() {
        return Application.getDefaultIcon();
    }

    @Override
    public long getUpdatedDate() {
        PSCPublicationModel model = getModel();
        return model != null ? model.getUpdatedAt() : 0;
    }

    @Override
    public HashMap getProjects() {
        PSCPublicationModel model = getModel();
        return model != null ? model.getProjects() : null;
    }

    @Override
    public HashMap getCurrentProject() {
        PSCPublicationModel model = getModel();
        return model != null ? model.getCurrentProject() : null;
    }

    @Override
    public String getCurrentProjectKey() {
        PSCPublicationModel model = getModel();
        return model != null ? model.getCurrentProjectKey() : null;
    }

    @Override
    public boolean isEqual(PSCPublication publication) {
        // Two publications whose ids are null are never equal.
        return publication != null && getId() != null && getId().equals(publication.getId());
    }

    @Override
    public boolean isDownloaded() {
        PSCPublicationModel model = getModel();
        return model != null && model.isDownloaded();
    }

    @Override
    public boolean isDownloading() {
        return state != PSCPublicationDownloadState.None;
    }

    @Override
    public boolean isDisplaying() {
        return PublicationCache.getInstance().currentPublication == this;
    }

    /** A "dev" folder is shown only in the development environment. */
    @Override
    public boolean isDebug() {
        return "dev".equals(getModel() != null ? getModel().getFromCurrentProject("status") : null);
    }

    /** Owned by a user, as publications from the user's own list are. */
    @Override
    public boolean isMy() {
        return getModel() != null && getModel().getUserId() != null;
    }

    /** A version is on disk, but the server lists a newer one. */
    @Override
    public boolean isUpdateWaitingToDownload() {
        PSCPublicationModel model = getModel();
        // Example: a download id that differs from the model id, or a project update time that
        // differs from the model's updatedAt, counts as a newer version on the server.
        return model != null && model.getDownloadId() != null
                && (!model.getDownloadId().equals(model.getId()) || model.getProjectUpdatedAt() != model.getUpdatedAt());
    }

    /** On screen, while a newer version than the one displayed is on disk. */
    @Override
    public boolean isUpdateWaitingToDisplay() {
        PSCPublicationModel model = getModel();
        PublicationCache cache = PublicationCache.getInstance();
        // Compares against the id and timestamp that the cache holds for the version on screen.
        return isDisplaying() && model != null && model.getDownloadId() != null
                && (!model.getDownloadId().equals(cache.currentId) || model.getProjectUpdatedAt() != cache.timestamp);
    }

    @Override
    public PSCPublicationDownloadState getDownloadState() {
        // While a download runs, its live state is returned; otherwise Finished only if
        // app.publication.PublicationCache reports the version, keyed by project update time and
        // download id, as ready.
        if (state != PSCPublicationDownloadState.None) {
            return state;
        }
        PSCPublicationModel model = getModel();
        return model != null && app.publication.PublicationCache.getInstance()
                .isReady(model.getProjectUpdatedAt(), model.getDownloadId())
                ? PSCPublicationDownloadState.Finished : PSCPublicationDownloadState.None;
    }

    @Override
    public float getDownloadingProgress() {
        return progress;
    }

    @Override
    public void download() {
        download(null, false);
    }

    @Override
    public void download(final PSCPublicationDownloadCallback callback, final boolean silent) {
        // Check and set happen under one lock, so of two concurrent calls only one starts; the
        // other returns at once without calling its callback.
        synchronized (this) {
            if (isDownloading()) {
                return;
            }
            state = PSCPublicationDownloadState.Preparing;
            progress = 0;
            cancelled = false;
        }
        // Event 1 is posted on the caller's thread before the background work starts.
        post(1, null, silent);
        MainThreadExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch(silent);
                } catch (Exception e) {
                    // Any other exception is wrapped as Unknown, so the callback always gets a
                    // PSCException.
                    PSCException error = e instanceof PSCException ? (PSCException) e
                            : new PSCException(PSCException.PSCExceptionType.Unknown, e);
                    // State is reset before the event and callback, so isDownloading is already
                    // false inside them and a new download can start.
                    state = PSCPublicationDownloadState.None;
                    post(4, error, silent);
                    if (callback != null) {
                        callback.onError(DefaultPublication.this, error);
                    }
                    return;
                }
                state = PSCPublicationDownloadState.None;
                post(3, null, silent);
                if (callback != null) {
                    callback.onComplete(DefaultPublication.this);
                }
            }
        });
    }

    /** Runs on a background thread; the version counts as downloaded only once "r" is stored. */
    public final void fetch(boolean silent) throws PSCException {
        PSCPublicationModel model = getModel();
        HashMap project = model != null ? model.getCurrentProject() : null;
        if (project == null || project.get("id") == null) {
            // No current project, or one without an id, fails before any network access.
            throw new PSCException(PSCException.PSCExceptionType.NoFolders);
        }
        if (!ConnectivityUtil.isConnected()) {
            throw new PSCException(PSCException.PSCExceptionType.NoInternetConnection);
        }
        String folderId = (String) project.get("id");
        String updatedAt = (String) project.get("updated_at");
        // The model's updatedAt becomes the key the new version is stored under.
        long time = model.getUpdatedAt();

        HashMap version;
        try {
            // Example URL: base url + "/api/folders/get/" + folderId + ".json", decoded as UTF-8
            // JSON.
            version = JsonUtil.fromJson(HashMap.class, new String(
                    get(HostConfig.getBaseUrl() + "/api/folders/get/" + folderId + ".json"), "UTF-8"));
        } catch (PSCException e) {
            throw e;
        } catch (Exception e) {
            throw new PSCException(PSCException.PSCExceptionType.WebServiceFailed, e);
        }
        // "m" must be a String and "r" an ArrayList; "m_i" is optional and defaults to an empty
        // list.
        if (version == null || !(version.get("m") instanceof String) || !(version.get("r") instanceof ArrayList)) {
            throw new PSCException(PSCException.PSCExceptionType.ParsingJSON);
        }

        state = PSCPublicationDownloadState.Downloading;
        ArrayList<String> resources = (ArrayList<String>) version.get("r");
        long size = 0;
        for (int i = 0; i < resources.size(); i++) {
            // Adds bytes fetched; a resource already on disk adds its file length, or 0 for an
            // extracted zip.
            size += fetchResource(resources.get(i));
            // Example: with 4 resources, progress goes 25, 50, 75, 100, with event 2 after each
            // step.
            progress = 100f * (i + 1) / resources.size();
            post(2, null, silent);
        }

        // Catches a cancel that came after the last chunk was copied, or when the list was empty.
        if (cancelled) {
            throw new PSCException(PSCException.PSCExceptionType.CanceledByUser);
        }
        state = PSCPublicationDownloadState.Caching;
        post(2, null, silent);
        app.publication.PublicationCache versions = app.publication.PublicationCache.getInstance();
        HashMap entry = new HashMap();
        entry.put("m", version.get("m"));
        entry.put("m_i", version.get("m_i") != null ? version.get("m_i") : new ArrayList());
        // A TreeSet sorts the paths and drops duplicates.
        entry.put("r", new TreeSet<>(resources));
        TreeMap<Long, HashMap> models = versions.getPublicationMap(folderId, true);
        // Versions of the folder are keyed by time, so downloading the same time again replaces
        // the entry.
        models.put(time, entry);
        versions.store.onNext(folderId);
        project.put("d_id", folderId);
        project.put("d_updated_at", updatedAt);
        project.put("d_size", size);
        // The displayed version keeps its files until it is closed.
        if (!isDisplaying()) {
            versions.releaseResources(time, folderId);
        }
        // Saves this package's PublicationCache, including the d_ fields just written to the
        // project.
        PublicationCache.getInstance().flush();
    }

    /** Fetches one resource into the asset cache unless it is there; returns its size. */
    public final long fetchResource(String path) throws PSCException {
        // Example: "a/extracts/x.zip" and "textures/b.zip" match and are extracted; "a/x.zip" is
        // stored as a plain file.
        boolean zip = path.matches(".*(extracts|textures)/(.+)\\.zip");
        File target = AssetFiles.getFile(path);
        // An existing target is taken as complete and skipped; for a zip, the target is the
        // extracted directory.
        if (target.exists()) {
            return zip ? 0 : target.length();
        }
        // Example: "/img/a.png" becomes resources url + "/img/a.png"; paths starting with http are
        // used as they are.
        String url = path.startsWith("http") ? path
                : HostConfig.getResourcesUrl() + "/" + (path.startsWith("/") ? path.substring(1) : path);
        byte[] bytes = get(url);
        // Work goes to a .tmp file or directory and is renamed only at the end, so an interrupted
        // fetch never leaves a target that the exists check would skip next time.
        File tmp = new File(target.getPath() + ".tmp");
        try {
            if (zip) {
                // For a zip, the .tmp path is a directory that receives the entries.
                tmp.mkdirs();
                try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(bytes))) {
                    for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                        File out = new File(tmp, e.getName());
                        // Entry names that resolve outside the .tmp directory, such as ones with
                        // "../", are refused as FilesCorrupted.
                        if (!out.getCanonicalPath().startsWith(tmp.getCanonicalPath() + File.separator)) {
                            throw new PSCException(PSCException.PSCExceptionType.FilesCorrupted);
                        }
                        if (e.isDirectory()) {
                            out.mkdirs();
                        } else {
                            out.getParentFile().mkdirs();
                            // copy closes the file but not the zip stream, so the next entry can
                            // still be read.
                            copy(in, new FileOutputStream(out), false);
                        }
                    }
                }
            } else {
                try (OutputStream out = new FileOutputStream(tmp)) {
                    out.write(bytes);
                }
            }
        } catch (PSCException e) {
            throw e;
        } catch (Exception e) {
            throw new PSCException(PSCException.PSCExceptionType.UnableToCreateFiles, e);
        }
        // A failed rename is reported as UnableToCreateFiles.
        if (!tmp.renameTo(target)) {
            throw new PSCException(PSCException.PSCExceptionType.UnableToCreateFiles);
        }
        // Returns the downloaded size, which for a zip is its compressed size.
        return bytes.length;
    }

    /** A GET read whole; a cancel stops it between chunks. */
    public final byte[] get(String url) throws PSCException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Only 2xx statuses are read; 401 and 403 map to NotAllowed and every other status
                // to WebServiceFailed.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new PSCException(connection.getResponseCode() == 401 || connection.getResponseCode() == 403
                            ? PSCException.PSCExceptionType.NotAllowed : PSCException.PSCExceptionType.WebServiceFailed);
                }
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                // The whole body is held in memory before it is returned.
                copy(connection.getInputStream(), out, true);
                return out.toByteArray();
            } finally {
                connection.disconnect();
            }
        } catch (PSCException e) {
            throw e;
        } catch (Exception e) {
            throw new PSCException(PSCException.PSCExceptionType.WebServiceFailed, e);
        }
    }

    /**
     * Copies in chunks until read returns 0 or -1, throwing CanceledByUser once the flag is set;
     * out is always closed, in only when closeIn.
     */
    private void copy(InputStream in, OutputStream out, boolean closeIn) throws Exception {
        try {
            byte[] buffer = new byte[BufferSizes.DEFAULT_SIZE];
            for (int n; (n = in.read(buffer)) > 0; ) {
                // The exception passes through fetchResource and fetch to download's error path,
                // which posts event 4.
                if (cancelled) {
                    throw new PSCException(PSCException.PSCExceptionType.CanceledByUser);
                }
                out.write(buffer, 0, n);
            }
            // Also catches a cancel that arrives during the last chunk.
            if (cancelled) {
                throw new PSCException(PSCException.PSCExceptionType.CanceledByUser);
            }
        } finally {
            out.close();
            if (closeIn) {
                in.close();
            }
        }
    }

    private void post(int event, PSCException e, boolean silent) {
        // silent suppresses only the viewer events; download's callback still runs.
        if (!silent) {
            ViewerEventDispatcher.getInstance().postPublicationEvent(event, this, e);
        }
    }

    @Override
    public void cancelDownload() {
        // Does nothing while idle; a running download stops at its next chunk or after the
        // resource loop.
        if (isDownloading()) {
            cancelled = true;
        }
    }

    /** Drops the downloaded versions and their files; the publication stays listed. */
    @Override
    public void cleanCache(final PSCPublicationCacheCallback callback) {
        MainThreadExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                PSCPublicationModel model = getModel();
                // Skipped while downloading or on screen, yet the callback still gets onComplete.
                if (model != null && !isDownloading() && !isDisplaying()) {
                    model.removeProjectFiles(Boolean.TRUE);
                    PublicationCache.getInstance().flush();
                }
                if (callback != null) {
                    callback.onComplete(DefaultPublication.this);
                }
            }
        });
    }

    @Override
    public void remove() {
        // A running download is flagged, and it keeps running until it checks the flag.
        cancelDownload();
        PublicationCache.getInstance().remove(this);
        PublicationCache.getInstance().flush();
    }

    /** Fetches this publication's record and merges it into the cache. */
    @Override
    public void synchronize(PSPublicationSynchronizeCallback callback) {
        String id = getId();
        if (!ConnectivityUtil.isConnected()) {
            // Offline, the callback is called at once on the caller's thread.
            if (callback != null) {
                callback.onError(this, new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
            }
            return;
        }
        GetRequest request = new GetRequest(HostConfig.getBaseUrl() + "/api/publications/get/" + id + ".json");
        // The response is handled by PublicationSyncCallback on the HTTP background thread.
        HostConfig.get(request, new PublicationSyncCallback(callback, this));
    }
}
