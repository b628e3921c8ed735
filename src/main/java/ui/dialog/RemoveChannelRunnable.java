/*
 * Removes the current channel and relaunches on the default channel. Nothing happens when there is
 * no current channel or the current one is the default. Before the removal, the preference entry
 * keyed by the channel's id is deleted.
 */
package ui.dialog;

import android.content.SharedPreferences;

import app.sync.Preferences;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.launch.LauncherActivity;

import session.SessionManager;

public final class RemoveChannelRunnable implements Runnable {

    @Override
    public void run() {
        PSCChannel currentChannel = PSCViewer.getInstance().getCurrentChannel();
        if (currentChannel != null && !currentChannel.isDefault()) {
            // The default channel is fetched before the current one is removed, because the
            // relaunch below needs it.
            PSCChannel defaultChannel = PSCViewer.getInstance().getDefaultChannel();
            SessionManager.getInstance();

            String channelId = null;
            PSCChannel channel = PSCViewer.getInstance().getCurrentChannel();
            if (channel != null) {
                channelId = channel.getId();
            }

            // Drop the data stored for the channel being removed
            if ((channelId != null) && (Preferences.preferences != null)) {
                SharedPreferences.Editor editor = Preferences.preferences.edit();
                editor.remove(channelId);
                editor.apply();
            }

            // The channel is removed first and the launcher is started with the default channel
            // after that. The preference entry was already cleared at this point.
            currentChannel.remove();
            LauncherActivity.launchWithChannel(defaultChannel, true);
        }
    }

}
