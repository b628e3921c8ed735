/*
 * Runs once all of a container's child allocations have succeeded. It resolves the container's own
 * render task using its updateMode; the combined results are not read.
 */
package app.crop;

import task.ResultCallback;
import task.TaskResults;

public final class LayoutCompleteListener implements ResultCallback {
    public final ChildContainerWidget widget;

    public LayoutCompleteListener(ChildContainerWidget childContainerWidget) {
        this.widget = childContainerWidget;
    }

    @Override
    public final void onResult(Object obj) {
        TaskResults results = (TaskResults) obj;
        ShadowLayout layout = this.widget;
        layout.applyUpdate(true, layout.updateMode);
    }
}
