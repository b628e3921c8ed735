/*
 * Receives the HTTP result of the user synchronize request, casts the body to String and posts a
 * UserSyncResponseHandler on the main thread with the caller's callback, exception and response.
 */
package app.publications;

import com.dratazo.sdk.external.PSCUser;

import app.device.MainThreadExecutor;
import app.network.HttpClient;
import app.network.HttpRequest;

public final class UserSyncCallback extends HttpClient.HttpResponseCallback {
    public final PSCUser.PSCUserSynchronizeCallback callback;

    public UserSyncCallback(PSCUser.PSCUserSynchronizeCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public final void onResponse(final Exception exception, final HttpRequest response, final Object result) {
        String body = (String) result;
        MainThreadExecutor.post(new UserSyncResponseHandler(this, exception, response, body));
    }
}
