package com.dratazo.sdk.external;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.HashMap;

/**
 * The publication's data is exposed through the subclass; this class only declares the contract.
 */
public abstract class PSCPublication {

    /**
     * None: nothing downloaded; Preparing: asking the server; Downloading: fetching resources
     * (see getDownloadingProgress); Caching: storing the version; Finished: a version is on disk.
     */
    public enum PSCPublicationDownloadState {
        None,
        Preparing,
        Downloading,
        Caching,
        Finished
    }

    // the default implementations throw; subclasses override them
    public static class PSPublicationSynchronizeCallback {
        public void onComplete(PSCPublication publication) {
            throw null;
        }

        public void onError(PSCPublication publication, PSCException pandaException) {
            throw null;
        }
    }

    /**
     * Only onComplete needs an override; errors also reach the publication delegates.
     */
    public static class PSCPublicationDownloadCallback {
        public void onComplete(PSCPublication publication) {
            throw null;
        }

        public void onError(PSCPublication publication, PSCException pandaException) {
        }
    }

    public static class PSCPublicationCacheCallback {
        public void onComplete(PSCPublication publication) {
            throw null;
        }
    }

    public abstract String getId();
    public abstract String getName();
    public abstract Uri getIconUri();
    public abstract Drawable getPlaceHolder();
    public abstract long getUpdatedDate();
    public abstract HashMap getProjects();
    public abstract HashMap getCurrentProject();
    public abstract String getCurrentProjectKey();
    public abstract boolean isEqual(PSCPublication publication);
    public abstract boolean isDownloaded();
    public abstract boolean isDownloading();
    public abstract boolean isDisplaying();
    public abstract boolean isDebug();
    public abstract boolean isMy();
    public abstract boolean isUpdateWaitingToDownload();
    public abstract boolean isUpdateWaitingToDisplay();
    public abstract PSCPublicationDownloadState getDownloadState();
    /** Percent of the resources fetched, 0 to 100. */
    public abstract float getDownloadingProgress();
    public abstract void download();
    /**
     * The callback may be null. A silent download posts no delegate events.
     */
    public abstract void download(PSCPublicationDownloadCallback callback, boolean silent);
    public abstract void cancelDownload();
    public abstract void cleanCache(PSCPublicationCacheCallback callback);
    public abstract void remove();
    public abstract void synchronize(PSPublicationSynchronizeCallback callback);
}
