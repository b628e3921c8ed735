/*
 * Declares the abstract user API together with its sign-in, token and sync callback bases. Their
 * methods throw a NullPointerException via throw null unless they are overridden, except the sync
 * callback's onError.
 */
package com.dratazo.sdk.external;

import androidx.annotation.Nullable;

import java.util.ArrayList;

public abstract class PSCUser {

    // the throwing default implementations are meant to be overridden
    public static class PSCUserCallback {
        public void onComplete(PSCUser user) {
            throw null;
        }

        public void onError(PSCException pandaException) {
            throw null;
        }
    }

    public static class PSCTokenCallback {
        public void onComplete(String email) {
            throw null;
        }

        public void onError(PSCException pandaException) {
            throw null;
        }
    }

    public static class PSCUserSynchronizeCallback {
        public void onComplete() {
            throw null;
        }

        /**
         * Unlike the other callbacks, the default onError does nothing, so a subclass may override
         * only onComplete and ignore sync errors.
         */
        public void onError(PSCException pandaException) {
        }
    }

    public abstract boolean isLogged();
    public abstract ArrayList<PSCPublication> getPublications();
    public abstract String getId();
    public abstract void synchronize(@Nullable PSCUserSynchronizeCallback callback, boolean all);

}
