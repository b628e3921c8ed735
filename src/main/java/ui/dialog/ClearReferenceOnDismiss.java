/*
 * Clears the shared delete-channel dialog reference whenever the dialog it listens to is
 * dismissed.
 */
package ui.dialog;

import android.content.DialogInterface;

public final class ClearReferenceOnDismiss implements DialogInterface.OnDismissListener {

    @Override
    public void onDismiss(DialogInterface dialog) {
        DeleteChannelDialogHolder.dialog = null;
    }

}
