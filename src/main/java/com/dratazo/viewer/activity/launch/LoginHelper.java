package com.dratazo.viewer.activity.launch;

import android.app.Activity;

import analytics.AnalyticsTracker;

/**
 * The activity a sign-in was started from, and the listener of the user sync that follows it.
 */
public final class LoginHelper {
    public final Activity activity;

    public LoginHelper(Activity activity) {
        this.activity = activity;
    }

    /** Handed to UserSyncTask: it opens the publications or shows the sync error on the host. */
    public static final class SyncListener extends AnalyticsTracker {
        public final LoginHelper host;

        public SyncListener(LoginHelper host) {
            this.host = host;
        }
    }
}
