/*
 * Detects the soft keyboard opening and closing from layout changes, and restores fullscreen mode
 * on the project folder activity when the keyboard closes. Each global layout compares the root
 * view height with the visible window frame, and the listener acts only when the open or closed
 * state changes.
 */
package app.ui;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

import app.device.ActivityHelper;

public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {

    // Minimum height difference (in dp) between the root view and the visible frame for the keyboard to count as open
    public final int thresholdDp;
    public boolean keyboardOpen;
    public final View view;
    public final PSCProjectFolderActivity callback;
    public final Rect visibleFrame;

    public KeyboardVisibilityListener(View view, PSCProjectFolderActivity callback) {
        this.view = view;
        this.thresholdDp = 148;
        this.callback = callback;
        this.visibleFrame = new Rect();
    }

    @Override
    public final void onGlobalLayout() {

        // Converted on every layout so it follows the current display density; at density 2.0 the
        // 148 dp threshold becomes 296 px.
        int thresholdPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.thresholdDp, this.view.getResources().getDisplayMetrics());

        this.view.getWindowVisibleDisplayFrame(this.visibleFrame);

        // Example: a 1920 px root with a 1100 px visible frame gives a difference of 820 px, which
        // is at least 296 px, so the keyboard counts as open.
        int heightDiff = this.view.getRootView().getHeight() - (this.visibleFrame.bottom - this.visibleFrame.top);

        boolean wasOpen = this.keyboardOpen;

        this.keyboardOpen = heightDiff >= thresholdPx;

        if (wasOpen == this.keyboardOpen) return;

        // Opening the keyboard triggers nothing, and closing it restores fullscreen.
        PSCProjectFolderActivity activity = this.callback;
        if (!this.keyboardOpen) {
            ActivityHelper.applyFullscreen(activity, activity.systemUiVisibility);
        }
    }
}
