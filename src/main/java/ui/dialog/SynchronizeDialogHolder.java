/*
 * Static slot holding a weak reference to the latest synchronize dialog, or null.
 */
package ui.dialog;

import androidx.annotation.Nullable;

import dialogkit.StyledDialog;

import java.lang.ref.WeakReference;

public final class SynchronizeDialogHolder {

	@Nullable public static WeakReference<StyledDialog> dialog;

}
