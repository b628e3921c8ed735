package startup;

import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.launch.LauncherActivity;
import com.dratazo.viewer.activity.launch.LauncherUserCallback;

/**
 * Runs once the viewer is initialized: a magic-token link signs in; otherwise the launcher routes
 * now if the link metadata is already there, or when it arrives (readyToRoute).
 */
public final class ViewerInitCallback implements Runnable {
    public final LauncherActivity activity;
    /** Whether the viewer was initialized before this launch asked for it. */
    public final boolean wasInitialized;

    public ViewerInitCallback(LauncherActivity activity, boolean wasInitialized) {
        this.activity = activity;
        this.wasInitialized = wasInitialized;
    }

    @Override
    public void run() {
        activity.readyToRoute = true;
        String token = activity.getMagicTokenFromIntent();
        if (token != null) {
            PSCViewer.getInstance().signIn(token, new LauncherUserCallback(activity));
        } else if (activity.linkMetadata != null) {
            activity.resolveChannel(activity.linkMetadata);
        }
    }
}
