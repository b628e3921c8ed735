/*
 * Shows a non-cancelable update prompt with optional update and cancel buttons, and replaces any
 * update dialog already open. The current dialog is kept as a weak reference in
 * UpdateDialogHolder, which ClearUpdateDialogOnDismiss clears on dismissal. Button clicks go
 * through RunnableClickHandler wrappers around the supplied callbacks.
 */
package ui.dialog;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dratazo.resources.R;
import com.dratazo.sdk.external.PSCHelper;

import colors.ColorStateLists;

import androidx.core.content.ContextCompat;

import dialogkit.StyledDialog;

import handlers.RunnableClickHandler;

import java.lang.ref.WeakReference;


/**
 * Display update dialog given an application context, onUpdate and onCancel listeners
 */
public final class UpdateDialog implements Runnable {

	@NonNull public final Context context;

	@Nullable public final String message;

	@Nullable public final Runnable onUpdate;

	@Nullable public final Runnable onCancel;

	public UpdateDialog(@NonNull Context context, @Nullable Runnable onUpdate,
			@Nullable Runnable onCancel) {
		this.context = context;
		// The only constructor sets message to null, so run() always shows the
		// update_dialog_content string.
		this.message = null;
		this.onUpdate = onUpdate;
		this.onCancel = onCancel;
	}

	@Override
	public void run() {
		Context context = this.context;
		String message = this.message;
		Runnable onUpdate = this.onUpdate;
		Runnable onCancel = this.onCancel;

		// An open update dialog is dismissed and its reference dropped. The holder is null
		// afterwards in every case, so each run builds a new dialog.
		if (UpdateDialogHolder.dialog != null) {
			StyledDialog updateDialog = UpdateDialogHolder.dialog.get();
			if (updateDialog != null) {
				updateDialog.dismiss();
			}
			UpdateDialogHolder.dialog = null;
		}

		if (UpdateDialogHolder.dialog == null) {
			StyledDialog.Builder builder = new StyledDialog.Builder(context);
			builder.titleColor = ContextCompat.getColor(context, R.color.red);
			builder.titleColorSet = true;
			builder.title = PSCHelper.RESOURCE().getString(R.string.update_dialog_title);
			builder.content = message == null ? PSCHelper.RESOURCE().getString(R.string.update_dialog_content) : message;
			builder.cancelable = false;
			builder.canceledOnTouchOutside = false;
			builder.dismissListener = new ClearUpdateDialogOnDismiss();

			// The update button is added only when onUpdate is non-null. With both callbacks null,
			// no button text or handler is set.
			if (onUpdate != null) {
				builder.positiveText = PSCHelper.RESOURCE().getString(R.string.global_update);
				builder.positiveColor = ColorStateLists.fromColor(context, ContextCompat.getColor(context, R.color.colorPrimary));
				builder.positiveColorSet = true;
				builder.onPositive = new RunnableClickHandler(onUpdate);
			}

			if (onCancel != null) {
				builder.negativeText = PSCHelper.RESOURCE().getString(R.string.global_cancel);
				builder.negativeColor = ColorStateLists.fromColor(context, ContextCompat.getColor(context, R.color.black));
				builder.negativeColorSet = true;
				// Cancel wraps onCancel in RunnableClickHandler, just as update wraps onUpdate.
				builder.onNegative = new RunnableClickHandler(onCancel);
			}

			StyledDialog updateDialog = new StyledDialog(builder);
			// The weak reference is stored before show(), so dismissal can clear it through
			// ClearUpdateDialogOnDismiss.
			UpdateDialogHolder.dialog = new WeakReference<>(updateDialog);
			updateDialog.show();
		}
	}
}
