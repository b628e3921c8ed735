/*
 * User callback for the launcher. On success, the user is passed to a UserCompletionTask on a
 * background thread. On error, a message is built and the launcher activity is finished on its UI
 * thread.
 */
package com.dratazo.viewer.activity.launch;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCUser;

import app.sync.ErrorMessages;

import common.AppConstants;

import tasks.UserCompletionTask;

public final class LauncherUserCallback extends PSCUser.PSCUserCallback {
	@Override
	public final void onComplete(PSCUser user) {
		PSCHelper.THREAD().runOnBackgroundThread(new UserCompletionTask(this, 1, user));
	}

	@Override
	public final void onError(PSCException error) {
		String message = ErrorMessages.getErrorMessage(error);
		launcher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int level = 0;
				level = AppConstants.LOG_LEVEL;
				launcher.finish();
			}
		});
	}

	// Referencing of top-level of launcher Activity
	public final LauncherActivity launcher;

	public LauncherUserCallback(LauncherActivity launcher) {
		super();
		this.launcher = launcher;
	}
}
