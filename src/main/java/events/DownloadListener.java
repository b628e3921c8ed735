package events;

import com.dratazo.sdk.external.PSCException;

/** Follows a download: progress 0..100, then completion or an error. */
public abstract class DownloadListener {
    /** The int is the call site's number and changes nothing. */
    public DownloadListener(int site) {
    }

    public abstract void onProgress(float progress);

    public abstract void onComplete();

    public abstract void onError(PSCException error);
}
