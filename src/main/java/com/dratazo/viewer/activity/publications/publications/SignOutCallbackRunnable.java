/*
 * Runnable that SignOutCallback posts to the UI thread once per-channel preferences are cleared.
 */
package com.dratazo.viewer.activity.publications.publications;

import common.AppConstants;

public final class SignOutCallbackRunnable
	implements Runnable {

	@Override
	public final void run() {
		int state = AppConstants.STATE;
	}
}
