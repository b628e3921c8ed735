/*
 * Queues on the main thread a step that hides the view and then sets its alpha, so the given alpha
 * is stored while the view stays hidden.
 */
package app.crop;

import app.device.MainThreadExecutor;

public final class ViewFadeRunnable implements Runnable {

    public final ShadowLayout view;
    public final float        alpha;

    public ViewFadeRunnable(ShadowLayout view, float alpha) {
        this.view  = view;
        this.alpha = alpha;
    }

    @Override public final void run() {
        Runnable r = new Runnable() { @Override public final void run() {
            view.setVisible(false);
            view.setAlpha(alpha);
        }};

        MainThreadExecutor.post(r);
    }
}
