/*
 * Runs when the SDK reports a finished sign-out: for each channel the viewer knows, it removes the
 * preference entry stored under that channel's ID, then posts SignOutCallbackRunnable to the UI
 * thread; a sign-out error is ignored.
 */
package com.dratazo.viewer.activity.publications.publications;

import android.content.SharedPreferences;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;

import analytics.AnalyticsTracker;
import session.SessionManager;
import app.sync.Preferences;

import java.util.ArrayList;
import java.util.HashMap;

public final class SignOutCallback
	extends PSCUser.PSCUserCallback {

	@Override
	public final void onComplete(
		PSCUser user
	) {
		new HashMap<>().put("source", "Android");

		AnalyticsTracker
			.getInstance();

		AnalyticsTracker
			.getInstance();

		SessionManager
			.getInstance();

		ArrayList<PSCChannel> channels = PSCViewer.getInstance().getChannels();

		// A null channel list, a channel without an ID or unset shared preferences each just skip
		// the removal.
		if (channels != null) {
			for (PSCChannel channel : channels) {
				String channelId = channel.getId();

				if (channelId != null) {
					SharedPreferences preferences = Preferences.preferences;

					if (preferences != null) {
						// apply commits each removal in memory at once and writes it to disk
						// asynchronously.
						SharedPreferences.Editor editor = preferences.edit();
						editor.remove(channelId);
						editor.apply();
					}
				}
			}
		}

		PSCHelper
			.THREAD()
			.runOnUiThread(new SignOutCallbackRunnable());
	}

	@Override
	public final void onError(
		PSCException exception
	) {
	}
}
