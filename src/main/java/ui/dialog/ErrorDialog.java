/*
 * Shows an error dialog with a message and optional retry and cancel buttons, and replaces any
 * error dialog already open. The current dialog is kept as a weak reference in ErrorDialogHolder,
 * and ClearErrorDialogOnDismiss sets that reference to null when the dialog closes. Each button is
 * configured only when its callback is given, so with both callbacks null the builder gets no
 * button text or handlers.
 */
package ui.dialog;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sync.ErrorMessages;

import colors.ColorStateLists;

import com.dratazo.resources.R;
import com.dratazo.sdk.external.PSCHelper;

import androidx.core.content.ContextCompat;

import dialogkit.DialogAction;
import dialogkit.StyledDialog;

import java.lang.ref.WeakReference;

/**
 * Display dialog given an application context, an error message and optional retry and cancel actions
 */
public final class ErrorDialog implements Runnable {

	@NonNull public final Context context;

	@Nullable public final String message;

	@Nullable public final Runnable onRetry;

	@Nullable public final Runnable onCancel;

	public ErrorDialog(@NonNull Context context, @Nullable String message,
			@Nullable Runnable onRetry, @Nullable Runnable onCancel) {
		this.context = context;
		this.message = message;
		this.onRetry = onRetry;
		this.onCancel = onCancel;
	}

	@Override
	public void run() {
		// An open error dialog is closed and forgotten first, so the new message replaces it
		// rather than stacking a second dialog.
		if (ErrorDialogHolder.dialog != null) {
			StyledDialog errorDialog = ErrorDialogHolder.dialog.get();
			if (errorDialog != null) {
				errorDialog.dismiss();
			}
			ErrorDialogHolder.dialog = null;
		}

		if (ErrorDialogHolder.dialog == null) {
			StyledDialog.Builder builder = new StyledDialog.Builder(context);
			builder.titleColor = ContextCompat.getColor(context, R.color.red);
			builder.titleColorSet = true;
			builder.title = PSCHelper.RESOURCE().getString(R.string.error_dialog_title);
			// A null message falls back to whatever ErrorMessages.getErrorMessage returns for a
			// null argument.
			builder.content = message != null ? message : ErrorMessages.getErrorMessage(null);
			builder.cancelable = false;
			builder.canceledOnTouchOutside = false;
			builder.dismissListener = new ClearErrorDialogOnDismiss();

			// The retry button exists only when onRetry is set. Its click runs onRetry and makes
			// no dismiss call of its own.
			if (onRetry != null) {
				builder.positiveText = PSCHelper.RESOURCE().getString(R.string.global_retry);
				builder.positiveColor = ColorStateLists.fromColor(context, ContextCompat.getColor(context, R.color.colorPrimary));
				builder.positiveColorSet = true;
				builder.onPositive = new StyledDialog.ButtonCallback() {
					@Override
					public void onClick(@NonNull StyledDialog dialog, @NonNull DialogAction which) {
						onRetry.run();
					}
				};
			}

			// The cancel button exists only when onCancel is set. Like retry, its click runs only
			// the callback.
			if (onCancel != null) {
				builder.negativeText = PSCHelper.RESOURCE().getString(R.string.global_cancel);
				builder.negativeColor = ColorStateLists.fromColor(context, ContextCompat.getColor(context, R.color.black));
				builder.negativeColorSet = true;
				builder.onNegative = new StyledDialog.ButtonCallback() {
					@Override
					public void onClick(@NonNull StyledDialog dialog, @NonNull DialogAction which) {
						onCancel.run();
					}
				};
			}

			StyledDialog errorDialog = new StyledDialog(builder);
			// The weak reference is stored before show(), so a dismissal can always find and clear
			// it.
			ErrorDialogHolder.dialog = new WeakReference<>(errorDialog);
			errorDialog.show();
		}
	}

}
