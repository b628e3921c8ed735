/*
 * Shows a non-cancelable synchronize dialog with an indeterminate progress indicator, its title in
 * the primary appearance color. It shares SynchronizeDialogHolder with DismissSynchronizeDialog
 * and ClearSynchronizeDialogOnDismiss. The holder is non-null only while a dialog is stored.
 */
package ui.dialog;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dratazo.resources.R;
import com.dratazo.sdk.external.PSCHelper;

import appearance.AppearanceManager;

import dialogkit.StyledDialog;

import java.lang.ref.WeakReference;

/**
 * Display sync dialog given an application context
 */
public final class SynchronizeDialog implements Runnable {

	@NonNull public final Context context;

	public SynchronizeDialog(@NonNull Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		// The previous dialog is closed through DismissSynchronizeDialog, handed to PSCHelper's
		// UI-thread runner instead of being dismissed inline.
		PSCHelper.THREAD().runOnUiThread(new DismissSynchronizeDialog());

		// A new dialog is built only when the holder is empty at this point.
		if (SynchronizeDialogHolder.dialog == null) {
			StyledDialog.Builder builder = new StyledDialog.Builder(context);
			builder.titleColor = AppearanceManager.getInstance().getColor(AppearanceManager.ColorRole.PRIMARY);
			builder.titleColorSet = true;
			builder.title = PSCHelper.RESOURCE().getString(R.string.synchronize_dialog_title);
			builder.content = PSCHelper.RESOURCE().getString(R.string.synchronize_dialog_message);
			builder.cancelable = false;
			builder.canceledOnTouchOutside = false;
			// Shows an indeterminate progress indicator
			builder.indeterminateProgress = true;
			builder.progress = -2;
			builder.dismissListener = new ClearSynchronizeDialogOnDismiss();
			StyledDialog synchronizeDialog = new StyledDialog(builder);
			// The weak reference is kept so DismissSynchronizeDialog can close this dialog later
			// without holding it in memory.
			SynchronizeDialogHolder.dialog = new WeakReference<>(synchronizeDialog);
			synchronizeDialog.show();
		}
	}

}
