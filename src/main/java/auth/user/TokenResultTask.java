/*
 * Main-thread task that turns a token-generation reply into a callback outcome. It follows
 * SignInResultTask's handling of transport errors and status codes, but it reads a single string
 * from data.generateToken and stores nothing.
 */
package auth.user;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCUser;

import app.device.JsonUtil;
import reporting.ErrorReporter;
import app.network.HttpRequest;

import java.util.HashMap;

public final class TokenResultTask implements Runnable {

    public TokenResultTask(Exception error, HttpRequest response, String responseStr, PSCUser.PSCTokenCallback callback) {
        this.error = error;
        this.response = response;
        this.body = responseStr;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Exception error = this.error;
        HttpRequest response = this.response;
        String body = this.body;
        PSCUser.PSCTokenCallback callback = this.callback;

        if (error == null) {
            // normal result

            int responseCode = response.getStatusCode();
            // Only 2xx bodies are parsed; any other status goes to the status-error branch below.
            if (responseCode >= 200 && responseCode < 300) {
                // json
                Exception jsonError = null;
                String token = null;
                try {
                    HashMap result = JsonUtil.fromJson(HashMap.class, body);
                    if (result != null) {
                        // GraphQL errors in a 2xx reply are checked before data is read, so a
                        // reply with both errors and data still fails.
                        jsonError = SignInRequest.extractError(result);
                        if (jsonError == null) {
                            HashMap data = (HashMap)result.get("data");
                            if (data != null) {
                                // A non-string value makes this cast throw, which is caught below
                                // as jsonError.
                                token = (String)data.get("generateToken");
                            }
                        }
                    }
                } catch (Exception ex) {
                    jsonError = ex;
                }

                // Process result
                if (token != null) {
                    if (callback != null) {
                        callback.onComplete(token);
                    }
                } else {
                    // A null token with no error found, for example when data is missing, still
                    // gives onError with Unknown and a null cause.
                    if (jsonError != null) {
                        ErrorReporter.getInstance();
                    }
                    if (callback != null) {
                        callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, jsonError));
                    }
                }
            } else if (callback != null) {
                // code error
                PSCException exception = new PSCException(PSCException.PSCExceptionType.Unknown, null);
                // Only 401 maps to InvalidUserOrBadPassword; any other non-2xx status gives
                // Unknown, and nothing is called when callback is null.
                if (responseCode == 401) {
                    exception = new PSCException(PSCException.PSCExceptionType.InvalidUserOrBadPassword, null);
                }
                ErrorReporter.getInstance();
                callback.onError(exception);
            }
        } else {
            ErrorReporter.getInstance();
            if (callback != null) {
                callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, error));
            }
        }
    }

    public final Exception error;
    public final HttpRequest response;
    public final String body;
    public final PSCUser.PSCTokenCallback callback;
}
