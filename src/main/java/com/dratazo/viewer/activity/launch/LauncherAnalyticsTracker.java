/*
 * Analytics tracker that holds the launcher user callback, giving runnables a path to the launcher
 * activity.
 */
package com.dratazo.viewer.activity.launch;

import analytics.AnalyticsTracker;

public final class LauncherAnalyticsTracker extends AnalyticsTracker {
	public final LauncherUserCallback callback;

	public LauncherAnalyticsTracker(LauncherUserCallback callback) {
		super();
		this.callback = callback;
	}
}
