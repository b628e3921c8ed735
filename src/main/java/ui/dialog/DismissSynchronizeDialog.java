/*
 * Dismisses the synchronize dialog if its weak reference still resolves, then clears the holder
 * whether or not the dialog was still alive.
 */
package ui.dialog;

import dialogkit.StyledDialog;

public final class DismissSynchronizeDialog implements Runnable {

	@Override
	public void run() {
		if (SynchronizeDialogHolder.dialog != null) {
			StyledDialog synchronizeDialog = SynchronizeDialogHolder.dialog.get();
			if (synchronizeDialog != null) {
				synchronizeDialog.dismiss();
			}
			SynchronizeDialogHolder.dialog = null;
		}
	}

}
