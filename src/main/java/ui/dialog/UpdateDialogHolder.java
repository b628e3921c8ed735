/*
 * Static slot holding a weak reference to the latest update dialog.
 */
package ui.dialog;

import androidx.annotation.Nullable;

import dialogkit.StyledDialog;

import java.lang.ref.WeakReference;

public final class UpdateDialogHolder {

	@Nullable public static WeakReference<StyledDialog> dialog;

}
