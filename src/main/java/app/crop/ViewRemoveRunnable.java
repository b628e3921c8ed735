/*
 * Removes the given child widget from the given view group when run; it does no thread switching
 * of its own, so the caller picks the thread.
 */
package app.crop;

import android.view.ViewGroup;

public final class ViewRemoveRunnable implements Runnable {

    public final ViewGroup         group;
    public final ChildContainerWidget child;

    public ViewRemoveRunnable(ViewGroup group, ChildContainerWidget child) {
        this.group = group;
        this.child = child;
    }

    @Override public final void run() {
        this.group.removeView(this.child);
    }
}
