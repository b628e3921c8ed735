/*
 * Shows an OK/Cancel dialog with the message on the given activity; OK calls onOk and Cancel only
 * dismisses the dialog.
 */
package bootstrap;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows a push message's text over the current screen; OK runs the follow-up task.
 */
public final class ShowMessageTask implements Runnable {
    public final Activity activity;
    public final String message;
    public final Runnable onOk;

    public ShowMessageTask(Activity activity, String message, Runnable onOk) {
        this.activity = activity;
        this.message = message;
        this.onOk = onOk;
    }

    @Override
    public final void run() {
        // A finishing activity is skipped because adding a dialog window to it can throw; the
        // message and onOk are then dropped.
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onOk.run())
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
