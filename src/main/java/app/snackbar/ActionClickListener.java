/*
 * Click listener for a Snackbar action that runs the wrapped listener and then calls b(1) on the
 * snackbar.
 */
package app.snackbar;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public final class ActionClickListener implements View.OnClickListener {
    public final Snackbar snackbar;
    public final View.OnClickListener clickListener;

    public ActionClickListener(Snackbar snackbar, View.OnClickListener clickListener) {
        this.snackbar = snackbar;
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        // The wrapped listener runs before the snackbar call and is not null-checked, so a null
        // listener throws here.
        clickListener.onClick(v);
        // Dismissed through the action
        snackbar.b(1);
    }
}
