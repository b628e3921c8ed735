/*
 * Clears the shared error-dialog reference whenever its dialog is dismissed.
 */
package ui.dialog;

import android.content.DialogInterface;

public final class ClearErrorDialogOnDismiss implements DialogInterface.OnDismissListener {

	@Override
	public void onDismiss(DialogInterface dialog) {
		ErrorDialogHolder.dialog = null;
	}
}
