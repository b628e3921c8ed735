/*
 * Container unit that allocates the children listed in its data's "flat_child_ids" before
 * resolving its own render task. onShow is deferred while the container is neither attached nor
 * visible; updateProperties later picks it up through needToBeAllocated. Each visible, unrendered
 * child is allocated at the container's priority. Once all their tasks finish,
 * LayoutCompleteListener resolves the container's task; if any fails, ResultHandler is called.
 * unload unloads the rendered children before the container itself.
 */
package app.crop;

import android.content.Context;

import com.dratazo.sdk.core.ui.manager.UnitManager;
import element.Element;
import action.ActionResult;
import task.AsyncResult;
import task.TaskChains;

import java.util.ArrayList;
import java.util.Map;

public class ChildContainerWidget extends BasicItemView {

    public ChildContainerWidget(Context context) {
        super(context);
        this.isContainer = true;
    }

    @Override
    public void onShow() {
        if (this.data == null) {
            return;
        }
        // Defer allocation until the widget is attached or visible
        if (!this.attached && !this.visible) {
            // The base class's updateProperties sees this flag once attached becomes true and
            // calls onShow again.
            this.needToBeAllocated = true;
            return;
        }
        Object childIds = this.data.get("flat_child_ids");
        ArrayList arrayList = new ArrayList();
        if (childIds != null && (childIds instanceof ArrayList)) {
            for (String childId : (ArrayList<String>) childIds) {
                Element unit = ((UnitManager) this.manager).getUnit(childId);
                // Children that are already rendered are skipped. Only unrendered children that
                // containsChild accepts, meaning those not hidden, are allocated now.
                if (unit != null && !unit.isRendered() && containsChild(unit)) {
                    arrayList.add(unit.allocate(this.updateMode));
                } else if (unit == null) {
                    ((UnitManager) this.manager).pendingOpens.put(childId, this.proxyId);
                } else if (!unit.isRendered()) {
                    // A hidden, unrendered child is flagged so that its own updateProperties shows
                    // it later.
                    unit.setNeedToBeAllocated(true);
                }
            }
        }
        startChildAllocation(arrayList);
        super.onShow();
    }

    @Override
    public void unload() {
        Map map = this.data;
        if (map == null) {
            super.unload();
            return;
        }
        Object childIds = map.get("flat_child_ids");
        if (childIds != null && (childIds instanceof ArrayList)) {
            for (String childId : (ArrayList<String>) childIds) {
                Element unit = ((UnitManager) this.manager).getUnit(childId);
                if (unit != null && unit.isRendered()) {
                    unit.unload();
                }
            }
        }
        super.unload();
    }

    public final void startChildAllocation(ArrayList arrayList) {
        // With no child tasks, the container's task is resolved at once with its own priority.
        if (arrayList.isEmpty()) {
            applyUpdate(true, this.updateMode);
            return;
        }
        new TaskChains();
        AsyncResult promise = TaskChains.whenAll((ActionResult[]) arrayList.toArray(new ActionResult[arrayList.size()]));
        promise.then(new LayoutCompleteListener(this));
        promise.onFailure(new ResultHandler(this));
    }

    @Override
    public boolean containsChild(Element element2) {
        return !element2.getHidden();
    }
}
