package tasks;

import com.dratazo.sdk.external.PSCUser;
import com.dratazo.viewer.activity.launch.LauncherUserCallback;
import com.dratazo.viewer.activity.launch.LoginHelper;

import app.sync.UserSyncTask;

/**
 * After a sign-in from the launcher: syncs the user's publications, then opens the list (see
 * UserSyncTask).
 */
public final class UserCompletionTask implements Runnable {
    public final LauncherUserCallback callback;
    public final int kind;
    public final PSCUser user;

    public UserCompletionTask(LauncherUserCallback callback, int kind, PSCUser user) {
        this.callback = callback;
        this.kind = kind;
        this.user = user;
    }

    @Override
    public void run() {
        new UserSyncTask(user, new LoginHelper.SyncListener(new LoginHelper(callback.launcher))).run();
    }
}
