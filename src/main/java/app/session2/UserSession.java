/*
 * Keeps one lazily created session holding the user model, user id and stored password; the model
 * is only handed out while AppContext reports login as enabled, and callers get null otherwise.
 */
package app.session2;

import com.dratazo.sdk.core.users.PSCUserModel;

import java.util.HashMap;

import app.context.AppContext;

public final class UserSession {

    public PSCUserModel userModel = new PSCUserModel(new HashMap<String, Object>());
    public String userId = null;
    /** The stored password ("_pw"), loaded at start with the user. */
    public String password = null;

    public static UserSession instance;

    /**
     * The instance is created on the first call and reused by every later call.
     */
    public static UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }

        return instance;
    }

    public PSCUserModel getUserModel() {
        return AppContext.isLoginEnabled() ? userModel : null;
    }

}
