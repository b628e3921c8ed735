/*
 * Shows a delete confirmation dialog and replaces any delete dialog already open. It shares
 * DeleteDialogHolder with ClearDeleteDialogOnDismiss. run() first dismisses and forgets the
 * previous dialog, then builds a new one and stores a weak reference to it; the dismiss listener
 * clears that reference again. The red confirm button runs the supplied callback, and the grey
 * cancel button dismisses the dialog.
 */
package ui.dialog;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;

import colors.ColorStateLists;

import com.dratazo.resources.R;
import com.dratazo.sdk.external.PSCHelper;

import androidx.core.content.ContextCompat;

import dialogkit.DialogAction;
import dialogkit.StyledDialog;

import java.lang.ref.WeakReference;

public final class DeleteDialog implements Runnable {

    public final Context context;

    public final Runnable onConfirm;

    public DeleteDialog(Context context, Runnable onConfirm) {
        this.context = context;
        this.onConfirm = onConfirm;
    }

    @Override
    public void run() {
        // Any earlier dialog is dismissed and its reference dropped. If the dialog was already
        // collected, only the reference is cleared.
        if (DeleteDialogHolder.dialog != null) {
            StyledDialog dialog = DeleteDialogHolder.dialog.get();
            if (dialog != null) {
                dialog.dismiss();
            }
            DeleteDialogHolder.dialog = null;
        }

        // After the block above the holder is null in every case, so each run builds a new dialog.
        if (DeleteDialogHolder.dialog == null) {
            StyledDialog.Builder builder = new StyledDialog.Builder(context);
            builder.titleColor = ContextCompat.getColor(context, R.color.red);
            builder.titleColorSet = true;
            builder.negativeColor = ColorStateLists.fromColor(context, Color.GRAY);
            builder.negativeColorSet = true;
            builder.title = PSCHelper.RESOURCE().getString(R.string.delete_dialog_title);
            builder.content = PSCHelper.RESOURCE().getString(R.string.delete_dialog_content);
            builder.cancelable = false;
            builder.canceledOnTouchOutside = false;
            builder.autoDismiss = false;
            builder.dismissListener = new ClearDeleteDialogOnDismiss();
            builder.negativeText = PSCHelper.RESOURCE().getString(R.string.global_cancel);
            builder.positiveText = PSCHelper.RESOURCE().getString(R.string.global_delete);
            builder.positiveColor = ColorStateLists.fromColor(context, ContextCompat.getColor(context, R.color.red));
            builder.positiveColorSet = true;

            // With a null onConfirm no positive callback is set, so the delete button runs no code
            // from this class.
            if (onConfirm != null) {
                builder.onPositive = new StyledDialog.ButtonCallback() {
                    @Override
                    public void onClick(@NonNull StyledDialog dialog, @NonNull DialogAction which) {
                        // The pressed button is disabled before onConfirm runs, so the same button
                        // cannot start the deletion a second time while the dialog stays open.
                        dialog.getActionButton(which).setEnabled(false);
                        onConfirm.run();
                    }
                };
            }

            // Cancel dismisses the dialog, and that in turn fires ClearDeleteDialogOnDismiss.
            builder.onNegative = new DismissButtonListener();

            StyledDialog dialog = new StyledDialog(builder);
            // A weak reference keeps this static slot from holding the dialog, and with it the
            // dialog's context, in memory.
            DeleteDialogHolder.dialog = new WeakReference<>(dialog);
            dialog.show();
        }
    }

}
