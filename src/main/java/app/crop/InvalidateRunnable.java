/*
 * Runnable that invalidates a stored ShadowLayout when run, so a redraw request can be queued.
 */
package app.crop;

public final class InvalidateRunnable implements Runnable {
    public final ShadowLayout view;

    public InvalidateRunnable(ShadowLayout view) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.invalidate();
    }
}
