package app.offset;

import android.view.View;

import m0.h0;

public final class ViewOffsetHelper {
    public final View view;

    public int layoutLeft;
    public int layoutTop;
    public int offsetTop;

    public ViewOffsetHelper(View view) {
        this.view = view;
    }

    public final void applyOffsets() {
        // Passes the gap to layoutTop + offsetTop: layout 100, current 120, offset 30 gives 10.
        h0.l(view, offsetTop - (view.getTop() - layoutTop));
        h0.k(view, 0 - (view.getLeft() - layoutLeft));
    }
}
