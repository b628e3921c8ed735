/*
 * Bridges a token request's HTTP reply to a PSCTokenCallback by posting a TokenResultTask, so that
 * parsing the body and calling back both happen on the main thread.
 */
package auth.user;

import com.dratazo.sdk.external.PSCUser;

import app.device.MainThreadExecutor;
import app.network.HttpClient;
import app.network.HttpRequest;

public final class TokenCallbackAdapter extends HttpClient.HttpResponseCallback {

    public TokenCallbackAdapter(PSCUser.PSCTokenCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void onResponse(Exception error, HttpRequest response, Object responseObject) {
        String responseStr = (String)responseObject;
        PSCUser.PSCTokenCallback callbackCast = this.callback;
        MainThreadExecutor.post(new TokenResultTask(error, response, responseStr, callbackCast));
    }

    public final PSCUser.PSCTokenCallback callback;
}
