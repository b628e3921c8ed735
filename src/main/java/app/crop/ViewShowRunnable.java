/*
 * Shows the view, first zeroing its alpha when it was hidden so it becomes visible fully
 * transparent.
 */
package app.crop;

public final class ViewShowRunnable implements Runnable {

    public final ShadowLayout view;

    @Override public final void run() {
        if (!view.visible) {
            view.setAlpha(0f);
        }

        view.setVisible(true);
    }

    public ViewShowRunnable(ShadowLayout view) {
        this.view = view;
    }
}
