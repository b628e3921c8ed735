/*
 * Runs on the main thread to turn a sign-in HTTP reply into a callback outcome. A transport error
 * or a non-2xx status becomes an error, with 401 mapped to invalid credentials. A 2xx body is
 * parsed, checked with SignInRequest.extractError, and must hold data.signInUser with a user and
 * both tokens. On success it stores the tokens and keeps the session cookie. It then installs the
 * user model in the shared UserSession under its lock, subscribes to that user's channel, saves
 * the model locally and completes the callback with the model's user.
 */
package auth.user;

import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCUser;

import app.device.CookieStore;
import app.device.JsonUtil;
import reporting.ErrorReporter;
import app.network.HttpRequest;
import app.prefs.PrefsHelper;
import app.publication3.PublicationChannelClient;
import app.session2.CurrentUser;
import app.session2.UserSession;
import app.viewer2.LocalStorage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class SignInResultTask implements Runnable {

    public SignInResultTask(Exception error, HttpRequest response, String responseStr, PSCUser.PSCUserCallback callback) {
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
        PSCUser.PSCUserCallback callback = this.callback;

        if (error == null) {
            // normal result

            int responseCode = response.getStatusCode();
            if (responseCode >= 200 && responseCode < 300) {
                // json
                Exception jsonError = null;
                PSCUserModel userModel = null;
                try {
                    // Any exception thrown while parsing or casting, such as a token that is not a
                    // string, is caught below and becomes jsonError.
                    HashMap result = JsonUtil.fromJson(HashMap.class, body);
                    if (result != null) {
                        jsonError = SignInRequest.extractError(result);
                        if (jsonError == null) {
                            HashMap data = (HashMap)result.get("data");
                            if (data != null) {
                                HashMap signInUser = (HashMap)data.get("signInUser");
                                if (signInUser != null) {
                                    HashMap userData = (HashMap)signInUser.get("user");
                                    if (userData != null) {
                                        String authToken = (String)signInUser.get("token");
                                        String refreshToken = (String)signInUser.get("refreshToken");
                                        // The two keys are removed from the map in place before
                                        // the model is built from it.
                                        userData.remove("boot");
                                        userData.remove("custom_attributes");
                                        PSCUserModel newUserModel = new PSCUserModel(userData);
                                        // Both tokens are required. If either is missing,
                                        // userModel and jsonError both stay null, so the callback
                                        // gets an Unknown error with no cause.
                                        if (authToken != null && refreshToken != null) {
                                            PrefsHelper.putString("psc_auth_token", authToken);
                                            PrefsHelper.putString("psc_refresh_auth_token", refreshToken);

                                            // Set SetCookie
                                            String cookieSessionValue = null;
                                            // The header multimap is looked up by the lowercase
                                            // name, and Locale.US keeps that lowercasing
                                            // independent of the device locale.
                                            List<String> ourHeaderEntry = response.getHeaders().multiMap.get("Set-Cookie".toLowerCase(Locale.US));
                                            if (ourHeaderEntry != null) {
                                                Iterator<String> it = ourHeaderEntry.iterator();
                                                while (it.hasNext()) {
                                                    String cookieValue = it.next();
                                                    if (cookieValue.startsWith("_dratazo_session")) {
                                                        // Only the name=value part before the first ';' is
                                                        // kept: "name=abc; Path=/; HttpOnly" gives
                                                        // "name=abc".
                                                        String[] items = cookieValue.split(";");
                                                        cookieSessionValue = items[0];
                                                        break;
                                                    }
                                                }
                                            }

                                            // If no matching cookie came back, the cookie store is
                                            // left as it is, but sign-in still succeeds.
                                            if (cookieSessionValue != null) {
                                                CookieStore.setCookie("_com.dratazo.dratazo.cookie", cookieSessionValue);
                                            }

                                            userModel = newUserModel;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    jsonError = ex;
                }

                // Process result
                if (userModel != null) {
                    UserSession session = UserSession.getInstance();
                    // Locking the session makes the model swap, the subscription and the local
                    // save one step for any other code that locks the same object.
                    synchronized (session) {
                        session.userModel = userModel;

                        PublicationChannelClient.getInstance().subscribe(session.userModel.getId());

                        LocalStorage.getInstance().save(userModel, "_u");
                    }

                    if (callback != null) {
                        // A model without a user object gets an empty CurrentUser, so onComplete
                        // is never passed null here.
                        if (userModel.user == null) {
                            userModel.user = new CurrentUser();
                        }
                        callback.onComplete(userModel.user);
                    }
                } else {
                    ErrorReporter.getInstance();
                    if (callback != null) {
                        callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, jsonError));
                    }
                }
            } else if (callback != null) {
                // code error
                PSCException exception = new PSCException(PSCException.PSCExceptionType.Unknown, null);
                // Only 401 is told apart; any other non-2xx status, such as 500, gives Unknown
                // with no cause, and nothing happens when callback is null.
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
    public final PSCUser.PSCUserCallback callback;
}
