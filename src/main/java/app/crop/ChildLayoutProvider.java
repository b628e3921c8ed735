/*
 * Supplies an async result that settles once the visible, not yet rendered children of a
 * SnapScrollLayout have been allocated. get reads the child id list stored under "flat_child_ids"
 * in the owner's data and looks up each id through the owner's manager. It allocates the units
 * that lie inside clipRect at a priority derived from level, then joins those allocations with
 * TaskChains.whenAll. Ids with no unit yet are put into the manager's pendingOpens, mapped to the
 * owner's proxy id.
 */
package app.crop;

import android.graphics.Rect;

import element.Element;
import element.Priority;
import com.dratazo.sdk.core.ui.manager.UnitManager;
import task.AsyncResult;
import task.TaskChains;
import app.log.Logger;
import action.ActionResult;
import task.ResultSupplier;
import reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.Iterator;

public final class ChildLayoutProvider implements ResultSupplier {
    public final SnapScrollLayout owner;
    public final int level;
    public final Rect clipRect;

    public ChildLayoutProvider(SnapScrollLayout v, int memoryWarnings, Rect clip) {
        super();
        owner = v;
        level = memoryWarnings;
        clipRect = clip;
    }

    public final AsyncResult get() {
        // Level 1 maps to the first Priority constant and each higher level to the next one,
        // capped at the last; with three constants, level 5 gives index min(4, 2) = 2.
        Priority priority = Priority.values()[Math.min(level - 1, Priority.values().length - 1)];

        // Above level 1 under a memory warning, nothing is opened and the result resolves at once.
        if(level > 1 && owner.hasMemoryWarning()) {
            AsyncResult result = new AsyncResult();
            result.resolve(null);
            return result;
        } else {
            ArrayList<ActionResult> actions = new ArrayList<ActionResult>();
            Object childIds = owner.data.get("flat_child_ids");
            if(childIds!= null && childIds instanceof ArrayList) {
                ArrayList children = (ArrayList)childIds;
                Iterator it = children.iterator();
                while(it.hasNext()) {
                    String childId = (String)it.next();
                    Element unit = ((UnitManager)owner.manager).getUnit(childId);
                    // Only units that exist, are not yet rendered and lie inside clipRect are
                    // allocated; units that are already rendered are skipped and not queued
                    // either.
                    if(unit != null && !unit.isRendered() && SnapScrollLayout.isInView(unit, clipRect)) {
                        actions.add(unit.allocate(priority));
                        continue;
                    }
                    // A child whose unit does not exist yet is recorded under its id with this
                    // layout's proxy id as the value.
                    if(unit==null) {
                        ((UnitManager)owner.manager).pendingOpens.put(childId, owner.proxyId);
                    }
                }
            }

            Logger logger = ErrorReporter.getLogger();
            priority.toString();
            int size = actions.size();
            String proxyId = owner.proxyId;
            // Set only on this branch, so the early memory-warning return leaves memoryWarnings as
            // it was.
            owner.memoryWarnings = level;

            // If nothing needed allocating, the result is rejected with null rather than resolved,
            // so callers see the empty case as a failure.
            if(!actions.isEmpty()) {
                new TaskChains();
                return TaskChains.whenAll(actions.toArray(new ActionResult[actions.size()]));
            }
            AsyncResult result = new AsyncResult();
            result.reject(null);
            return result;
        }
    }
}
