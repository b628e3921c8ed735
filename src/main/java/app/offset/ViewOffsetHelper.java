/*
 * Keeps a view shifted from its recorded layout position: applyOffsets moves it to layoutTop plus
 * offsetTop vertically and back to layoutLeft horizontally.
 */
package app.offset;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class ViewOffsetHelper {
    public final View view;

    public int layoutLeft;
    public int layoutTop;
    public int offsetTop;

    public ViewOffsetHelper(View view) {
        this.view = view;
    }

    public final void applyOffsets() {
        ViewCompat.offsetTopAndBottom(view, offsetTop - (view.getTop() - layoutTop));
        ViewCompat.offsetLeftAndRight(view, 0 - (view.getLeft() - layoutLeft));
    }
}
