/*
 * Click listener that opens the drawer it holds and does nothing if that layout is null;
 * PublicationsActivity installs it as the toolbar navigation handler for the burger icon.
 */
package com.dratazo.viewer.activity.publications;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The DrawerButtonListener is use to open menu
 */

public final class DrawerButtonListener implements View.OnClickListener {
    public final DrawerLayout layout;

    public DrawerButtonListener(DrawerLayout layout) {
        this.layout = layout;
    }


    public void onClick(View v) {
        if (layout != null) {
            layout.open();
        }
    }
}
