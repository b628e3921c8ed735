/*
 * When run, finishes the launcher activity, reached by following the tracker, then its callback,
 * then its launcher field.
 */
package com.dratazo.viewer.activity.launch;

import common.AppConstants;

public final class FinishActivityRunnable implements Runnable {
	public final LauncherAnalyticsTracker tracker;

	@Override
	public final void run() {
		int level = 0;
		level = AppConstants.LOG_LEVEL;
		tracker.callback.launcher.finish();
	}

	public FinishActivityRunnable(LauncherAnalyticsTracker tracker, String message) {
		this.tracker = tracker;
	}
}
