/*
 * Runnable that tells the script side that a DraggableView was dropped, reading the view's
 * manager, proxyId and dropTargetId only when it runs.
 */
package app.crop;

import app.core.EventStringBuilder;

import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;

public final class DragDropNotifier implements Runnable {
    public final DraggableView owner;

    public DragDropNotifier(DraggableView owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        RenderManager manager = owner.manager;
        // appendAndBuild receives the text up to the opening of the argument array, then the
        // dropTargetId, then the closing text; the cast below requires the manager to be a
        // UnitManager.
        String script = EventStringBuilder.appendAndBuild(new StringBuilder("window.core.triggerEvent('").append(owner.proxyId)
                .append("', 'OBJECT_DRAG_DROP', ['"), owner.dropTargetId, "'])");
        ((UnitManager) manager).evaluateScript(script, null);
    }
}
