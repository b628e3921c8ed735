/*
 * Syncs a user and then moves the login flow on. On success it records the sync time, launches the
 * publications screen with a reload and finishes the login host activity. On failure it posts a
 * SyncErrorRunnable with a readable message to that activity's UI thread. A null user skips the
 * sync and goes straight to the publications screen.
 */
package app.sync;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.viewer.activity.launch.LoginHelper;
import com.dratazo.viewer.activity.launch.SyncErrorRunnable;
import com.dratazo.viewer.activity.publications.PublicationsActivity;

import analytics.AnalyticsTracker;
import session.SessionManager;

public final class UserSyncTask implements Runnable {

    public final PSCUser user;
    /**
     * Declared as AnalyticsTracker, but the constructor only accepts a LoginHelper.SyncListener,
     * which is why each branch casts it back.
     */
    public final AnalyticsTracker listener;

    public UserSyncTask(PSCUser user, LoginHelper.SyncListener listener) {
        this.user = user;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (user != null) {
            user.synchronize(new PSCUser.PSCUserSynchronizeCallback() {
                @Override
                public void onComplete() {
                    // The sync time is recorded even without a listener; only the screen change
                    // depends on one.
                    SessionManager.getInstance().updateLastSyncTime();

                    if (listener != null) {
                        LoginHelper.SyncListener syncListener = (LoginHelper.SyncListener) listener;
                        PublicationsActivity.launchWithReload();
                        syncListener.host.activity.finish();
                    }
                }

                @Override
                public void onError(PSCException error) {
                    if (listener != null) {
                        LoginHelper.SyncListener syncListener = (LoginHelper.SyncListener) listener;
                        // ErrorMessages maps the SDK error type, or the wrapped exception, to the
                        // text shown to the user.
                        String message = ErrorMessages.getErrorMessage(error);
                        syncListener.host.activity.runOnUiThread(new SyncErrorRunnable(syncListener, message));
                    }
                }
            }, true);
        } else {
            if (listener != null) {
                LoginHelper.SyncListener syncListener = (LoginHelper.SyncListener) listener;
                PublicationsActivity.launchWithReload();
                syncListener.host.activity.finish();
            }
        }
    }

}
