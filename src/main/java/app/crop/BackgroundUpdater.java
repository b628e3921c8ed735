/*
 * Applies a stored background map to a layout and then invalidates the layout so the change is
 * redrawn. Being a Runnable, it can be posted to run later.
 */
package app.crop;

import java.util.Map;

public final class BackgroundUpdater implements Runnable {

    public final ShadowLayout view;
    public final Map background;

    @Override
    public final void run() {
        this.view.setBackground(this.background);
        this.view.invalidate();
    }

    public BackgroundUpdater(ShadowLayout view, Map background) {
        this.view = view;
        this.background = background;
    }
}
