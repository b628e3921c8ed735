/*
 * Button callback that only dismisses its dialog. Any dismiss listener then runs as usual.
 */
package ui.dialog;

import androidx.annotation.NonNull;

import dialogkit.DialogAction;
import dialogkit.StyledDialog;

public final class DismissButtonListener implements StyledDialog.ButtonCallback {

    @Override
    public void onClick(@NonNull StyledDialog dialog, @NonNull DialogAction which) {
        dialog.dismiss();
    }

}
