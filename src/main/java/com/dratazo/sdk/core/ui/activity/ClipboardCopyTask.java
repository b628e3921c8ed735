/*
 * Copies text to the clipboard: a content URI clip when the activity's prepareShareFile returns
 * file info for it, otherwise the text as plain text.
 */
package com.dratazo.sdk.core.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public final class ClipboardCopyTask implements Runnable {
	public final PSCProjectFolderActivity activity;

	public final String text;

	public ClipboardCopyTask(PSCProjectFolderActivity activity, String text) {
		this.activity = activity;
		this.text = text;
	}

	@Override
	public final void run() {
		ClipboardManager clipboard = (ClipboardManager) activity
				.getSystemService(Context.CLIPBOARD_SERVICE);

		ClipData clipData = null;
		PSCProjectFolderActivity.SharedFileInfo sharedFileInfo = activity
				.prepareShareFile(text);
		if (sharedFileInfo != null) {
			clipData = ClipData.newUri(
					activity.getContentResolver(),
					"URI",
					sharedFileInfo.uri);
		} else {
			clipData = ClipData.newPlainText("label", text);
		}

		// When the clipboard service is unavailable, nothing is copied.
		if (clipboard != null && clipData != null) {
			clipboard.setPrimaryClip(clipData);
		}
	}
}
