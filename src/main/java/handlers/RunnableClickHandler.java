/*
 * Adapts a Runnable to a StyledDialog button callback; a click runs the action on the calling
 * thread, whatever the dialog or button.
 */
package handlers;

import androidx.annotation.NonNull;

import dialogkit.DialogAction;
import dialogkit.StyledDialog;

/**
 * A dialog button callback that runs the given action.
 */
public final class RunnableClickHandler implements StyledDialog.ButtonCallback {

    public final Runnable action;

    public RunnableClickHandler(Runnable action) {
        this.action = action;
    }

    @Override
    public void onClick(@NonNull StyledDialog dialog, @NonNull DialogAction which) {
        action.run();
    }
}
