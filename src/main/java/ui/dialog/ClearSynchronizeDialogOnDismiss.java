/*
 * Clears the shared synchronize-dialog reference on dismissal, so SynchronizeDialog builds a new
 * one next time.
 */
package ui.dialog;

import android.content.DialogInterface;

public final class ClearSynchronizeDialogOnDismiss implements DialogInterface.OnDismissListener {

	@Override
	public void onDismiss(DialogInterface dialog) {
		SynchronizeDialogHolder.dialog = null;
	}

}
