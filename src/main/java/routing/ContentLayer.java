/*
 * Holds the launcher, the channel that failed (or null) and the link metadata. Run shows progress
 * first, then takes one of two paths depending on whether a channel is present.
 */
package routing;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.viewer.activity.launch.LauncherActivity;

import org.json.JSONObject;

import session.SessionManager;

/**
 * Retry of the launcher's error dialog: syncs and loads the channel again, or resolves one when
 * there was none.
 */
public final class ContentLayer implements Runnable {
    public final LauncherActivity activity;
    public final PSCChannel channel;
    public final JSONObject linkMetadata;
    public final int kind;

    public ContentLayer(LauncherActivity activity, PSCChannel channel, JSONObject linkMetadata, int kind) {
        this.activity = activity;
        this.channel = channel;
        this.linkMetadata = linkMetadata;
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.setProgressVisible(true);
        if (channel != null) {
            // Removing the stored time makes SessionManager report 0 for this channel, the state
            // in which its next switch syncs it again.
            SessionManager.getInstance().clearLastSyncTime(channel);
            activity.loadChannelThenRoute(channel, linkMetadata);
        } else {
            activity.resolveChannel(linkMetadata);
        }
    }
}
