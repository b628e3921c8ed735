/*
 * Dismiss listener for a popup window that hides the dim layer it holds by setting it GONE. A null
 * layout makes dismissal do nothing; PublicationsActivity attaches it to the search popup.
 */
package com.dratazo.viewer.activity.publications;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * The PopupWindow dismiss listener hides the background dim view
 */

public final class DimDismissListener implements PopupWindow.OnDismissListener {

    public void onDismiss() {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public DimDismissListener(FrameLayout layout) {
        this.layout = layout;
    }

    public final FrameLayout layout;
}
