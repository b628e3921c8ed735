/*
 * Sends the sign-in GraphQL mutation. It reads the mutation text from an asset, packs the non-null
 * credentials into a variables string, and posts query and variables as a JSON body to the
 * configured sign-in URL with an app version header. When offline, or when the body cannot be
 * built, the callback gets an error at once on the calling thread. Otherwise the reply is handed
 * to SignInResultTask on the main thread. extractError is shared with TokenResultTask to turn a
 * parsed reply into an exception or null.
 */
package auth.user;

import app.network.JsonRequestBody;
import app.network.HttpClient;
import app.network.HttpRequest;
import app.network.PostRequest;
import app.device.FileUtils;
import app.device.MainThreadExecutor;
import app.config.AppConfig;
import app.network.HostConfig;
import app.context.AppContext;
import reporting.ErrorReporter;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCUser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import app.core.ConnectivityUtil;

public final class SignInRequest extends HostConfig {

    public static void signIn(String magicToken, String email, String password, final PSCUser.PSCUserCallback callback) {
        String query = FileUtils.readGraphqlAsset(AppContext.getApplication(), "SignInUserMutation.graphql");

        HashMap map = new HashMap();
        HashMap variables = new HashMap();
        // Null credentials are left out entirely, so a magic-token sign-in sends only magicToken.
        if (magicToken != null) {
            variables.put("magicToken", magicToken);
        }
        if (email != null) {
            variables.put("email", email);
        }
        if (password != null) {
            variables.put("password", password);
        }
        map.put("query", query);
        // The variables go inside the outer object as one JSON-encoded string, not as a nested
        // object.
        map.put("variables", new JSONObject(variables).toString());

        String urlString = AppConfig.getString("psc_sign_in_url");
        PostRequest request = new PostRequest(urlString);

        addAppVersionHeader(request);

        // Connectivity is checked only after the request is built; when offline nothing is sent
        // and onError runs synchronously on the caller's thread.
        if (!ConnectivityUtil.isConnected()) {
            ErrorReporter.getInstance();
            if (callback != null) {
                callback.onError(new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
            }
        } else {
            try {
                JSONObject jsonObject = new JSONObject(map);
                request.body = new JsonRequestBody(jsonObject);
            } catch (Exception ex) {
                ErrorReporter.getInstance();
                if (callback != null) {
                    callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, ex));
                }
                return;
            }

            // The raw callback runs on whatever thread HostConfig delivers on; posting
            // SignInResultTask moves parsing and the user callback to the main thread.
            HostConfig.execute(request, new HttpClient.HttpResponseCallback() {
                @Override
                public void onResponse(Exception error, HttpRequest response, Object responseObject) {
                    String responseStr = (String) responseObject;
                    MainThreadExecutor.post(new SignInResultTask(error, response, responseStr, callback));
                }
            }, true);
        }
    }

    /**
     * Returns null only when the reply has neither an "error" nor an "errors" key. A string
     * "error" wins over "errors", and an empty string still gives an exception with no message. In
     * the list, each item is checked for message before key, and the first non-empty one wins: for
     * [{key:"x"},{message:"m"}] the result is "x". An empty list, or one with no usable entry,
     * gives an exception with no message.
     */
    public static Exception extractError(HashMap result) {
        Exception error = null;
        String errorStr = (String)result.get("error");
        if (errorStr != null) {
            if (errorStr.length() > 0) {
                error = new Exception(errorStr);
            } else {
                error = new Exception();
            }
        } else {
            // GraphQL errors: the first non-empty message or key is used

            ArrayList<HashMap> errors = (ArrayList<HashMap>)result.get("errors");
            if (errors != null) {
                int i = 0;
                while (i < errors.size()) {
                    HashMap item = errors.get(i);
                    if (item != null) {
                        String message = (String)item.get("message");
                        if (message != null && message.length() > 0) {
                            error = new Exception(message);
                            break;
                        }
                        String key = (String)item.get("key");
                        if (key != null && key.length() > 0) {
                            error = new Exception(key);
                            break;
                        }
                    }
                    i += 1;
                }
                if (error == null) {
                    error = new Exception();
                }
            }
        }

        return error;
    }

    public static void addAppVersionHeader(PostRequest request) {
        String version = AppContext.versionName;

        int build = AppContext.versionCode;
        // The header is added only for a positive build number; version "1.2" with build 34 gives
        // "1.2 (34)".
        if (build > 0) {
            request.addHeader("X-App-Version", version + " (" + build + ")");
        }
    }
}
