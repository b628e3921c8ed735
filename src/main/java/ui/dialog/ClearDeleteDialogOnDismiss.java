/*
 * Clears the shared delete-dialog reference whenever the dialog it listens to is dismissed.
 */
package ui.dialog;

import android.content.DialogInterface;

public final class ClearDeleteDialogOnDismiss implements DialogInterface.OnDismissListener {

    @Override
    public void onDismiss(DialogInterface dialog) {
        DeleteDialogHolder.dialog = null;
    }

}
