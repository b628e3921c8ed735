/*
 * Receives the HTTP result of a single publication synchronize request. Together with the caller's
 * callback and publication, it is handed to PublicationSyncResponseHandler on the main thread, so
 * cache updates and callbacks run there.
 */
package app.publications;

import com.dratazo.sdk.external.PSCPublication;

import app.device.MainThreadExecutor;
import app.network.HttpClient;
import app.network.HttpRequest;

public final class PublicationSyncCallback extends HttpClient.HttpResponseCallback {
    public final PSCPublication.PSPublicationSynchronizeCallback callback;
    public final PSCPublication publication;

    public PublicationSyncCallback(PSCPublication.PSPublicationSynchronizeCallback callback, PSCPublication publication) {
        this.callback = callback;
        this.publication = publication;
    }

    @Override
    public final void onResponse(final Exception exception, final HttpRequest response, final Object result) {
        // The result must be a String, or this cast throws before anything is posted.
        String body = (String) result;
        MainThreadExecutor.post(new PublicationSyncResponseHandler(this, exception, response, body));
    }
}
