/*
 * Runnable that removes one ChildContainerWidget from a ViewGroup, so the removal can be posted to
 * the view's thread.
 */
package app.crop;

import android.view.ViewGroup;

public final class RemoveViewTask implements Runnable {
    public final ViewGroup group;
    public final ChildContainerWidget child;

    public RemoveViewTask(ViewGroup pager, ChildContainerWidget stack) {
        group = pager;
        child = stack;
    }

    @Override
    public final void run() {
        group.removeView(child);
    }
}
