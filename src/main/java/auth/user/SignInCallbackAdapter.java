package auth.user;

import com.dratazo.sdk.external.PSCUser;

import app.device.MainThreadExecutor;
import app.network.HttpClient;
import app.network.HttpRequest;

public final class SignInCallbackAdapter extends HttpClient.HttpResponseCallback {

    public SignInCallbackAdapter(PSCUser.PSCUserCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void onResponse(Exception error, HttpRequest response, Object responseObject) {
        String responseStr = (String)responseObject;
        PSCUser.PSCUserCallback callbackCast = this.callback;
        // The posted task completes the callback with no user on the main thread; the error,
        // response and body are not forwarded.
        MainThreadExecutor.post(() -> {
            if (callbackCast != null) {
                callbackCast.onComplete(null);
            }
        });
    }

    public final PSCUser.PSCUserCallback callback;
}
