/*
 * Clears the shared update-dialog reference whenever the dialog it listens to is dismissed.
 */
package ui.dialog;

import android.content.DialogInterface;

public final class ClearUpdateDialogOnDismiss implements DialogInterface.OnDismissListener {

	@Override
	public void onDismiss(DialogInterface dialog) {
		UpdateDialogHolder.dialog = null;
	}
}
