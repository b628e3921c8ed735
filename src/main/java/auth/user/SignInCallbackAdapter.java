package auth.user;

import androidx.appcompat.widget.a2_2;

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
        // Only the callback is handed to the posted task, which runs on the main thread; the
        // error, response and body are not forwarded.
        MainThreadExecutor.post(new a2_2(5, callbackCast));
    }

    public final PSCUser.PSCUserCallback callback;
}
