/*
 * Asks the user to confirm deleting the current channel. On confirmation it posts
 * RemoveChannelRunnable to the activity's UI thread. Any delete-channel dialog already open is
 * dismissed first. The new dialog is kept as a weak reference in DeleteChannelDialogHolder, and
 * ClearReferenceOnDismiss clears that reference when the dialog closes.
 */
package ui.dialog;

import android.app.Activity;
import android.graphics.Color;

import androidx.annotation.NonNull;

import colors.ColorStateLists;

import com.dratazo.resources.R;
import com.dratazo.sdk.external.PSCHelper;

import dialogkit.DialogAction;
import dialogkit.StyledDialog;

import java.lang.ref.WeakReference;

public final class ShowDeleteChannelDialog implements Runnable {

    public final Activity activity;

    public ShowDeleteChannelDialog(@NonNull Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // An earlier delete-channel dialog is closed and forgotten. The holder is always null
        // afterwards, so a fresh dialog is built below.
        if (DeleteChannelDialogHolder.dialog != null) {
            StyledDialog dialog = DeleteChannelDialogHolder.dialog.get();
            if (dialog != null) {
                dialog.dismiss();
            }
            DeleteChannelDialogHolder.dialog = null;
        }

        if (DeleteChannelDialogHolder.dialog == null) {
            StyledDialog.Builder builder = new StyledDialog.Builder(activity);
            // Button colors here come from fixed platform colors rather than app color resources.
            builder.positiveColor = ColorStateLists.fromColor(activity, Color.RED);
            builder.positiveColorSet = true;
            builder.negativeColor = ColorStateLists.fromColor(activity, Color.GRAY);
            builder.negativeColorSet = true;
            builder.title = PSCHelper.RESOURCE().getString(R.string.delete_channel_dialog_title);
            builder.content = PSCHelper.RESOURCE().getString(R.string.delete_channel_dialog_message);
            builder.negativeText = PSCHelper.RESOURCE().getString(R.string.global_cancel);
            builder.positiveText = PSCHelper.RESOURCE().getString(R.string.delete_channel_dialog_button);
            builder.cancelable = false;
            builder.canceledOnTouchOutside = false;
            builder.dismissListener = new ClearReferenceOnDismiss();
            builder.onPositive = new StyledDialog.ButtonCallback() {
                @Override
                public void onClick(@NonNull StyledDialog dialog, @NonNull DialogAction which) {
                    // Removal goes through Activity.runOnUiThread, which runs it at once when
                    // called on the UI thread and otherwise queues it.
                    activity.runOnUiThread(new RemoveChannelRunnable());
                }
            };
            // Cancel uses a callback that does nothing, so this class adds no dismiss or cleanup
            // call on that button.
            builder.onNegative = new NoOpButtonListener();

            StyledDialog dialog = new StyledDialog(builder);
            // The weak reference is stored before show() so ClearReferenceOnDismiss always has a
            // value to clear.
            DeleteChannelDialogHolder.dialog = new WeakReference<>(dialog);
            dialog.show();
        }
    }

}
