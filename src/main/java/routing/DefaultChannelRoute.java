/*
 * Runs on cancel. It shows progress, then loads the default channel with the same link metadata;
 * the failed channel's sync time is left as it was.
 */
package routing;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.viewer.activity.launch.LauncherActivity;

import org.json.JSONObject;

/**
 * Cancel of the launcher's error dialog: gives up the failed channel and loads the default one.
 */
public final class DefaultChannelRoute implements Runnable {
    public final LauncherActivity activity;
    public final PSCChannel defaultChannel;
    public final JSONObject linkMetadata;
    public final int kind;

    public DefaultChannelRoute(LauncherActivity activity, PSCChannel defaultChannel, JSONObject linkMetadata, int kind) {
        this.activity = activity;
        this.defaultChannel = defaultChannel;
        this.linkMetadata = linkMetadata;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The indicator goes on before the load is handed to the launcher, as in ContentLayer.
        activity.setProgressVisible(true);
        activity.loadChannelThenRoute(defaultChannel, linkMetadata);
    }
}
