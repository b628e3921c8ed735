/*
 * Button callback with an empty body: a click on a button bound to it runs nothing.
 */
package ui.dialog;

import androidx.annotation.NonNull;

import dialogkit.DialogAction;
import dialogkit.StyledDialog;

public final class NoOpButtonListener implements StyledDialog.ButtonCallback {

    @Override
    public void onClick(@NonNull StyledDialog dialog, @NonNull DialogAction which) {

    }

}
