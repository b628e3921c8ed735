/*
 * Allocates the child units listed under "firstChildren" in this view's data when it is shown, and
 * unloads them when it is unloaded. Children are looked up by id through the manager, used as a
 * UnitManager. onShow allocates each child that exists but is not rendered, and records each id
 * with no unit yet in pendingOpens under this view's proxyId. If data is still null, onShow only
 * sets pendingRefresh, and bind re-runs it after super.bind. memoryWarning makes setMemoryWarning
 * release the manager only when the warning turns on from off.
 */
package app.crop;

import android.content.Context;

import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import element.Element;

import action.ActionResult;

import java.util.ArrayList;
import java.util.Map;

public class ChildrenView extends ChildContainerWidget {
    /**
     * Set only by onShow while data is null; bind reads it and clears it.
     */
    public boolean pendingRefresh = false;

    public boolean worldCreated = false;
    /**
     * Runs on every setWorldCreated(true) call, including repeated ones, not only the first.
     */
    public Runnable worldCreatedCallback = null;
    public boolean memoryWarning = false;

    public ChildrenView(Context context) {
        super(context);
        needToBeAllocated = true;
    }

    /**
     * Transform maps passed in have no effect on this view.
     */
    @Override
    public void setTransform(Map map) {
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void unload() {
        // With no data there is no child list, so only the base unload runs and the memory-warning
        // flag keeps its value.
        if (data == null) {
            super.unload();
            return;
        }

        Map properties = data;
        Object  firstChildren = properties.get("firstChildren");
        ArrayList<String> firstChildrenIds = null;
        // Only an ArrayList value is used; any other type or a missing key skips the child step.
        if (firstChildren != null && firstChildren instanceof ArrayList) {
            firstChildrenIds = (ArrayList<String>) firstChildren;

            for (String firstChildId : firstChildrenIds) {
                Element child = ((UnitManager)manager).getUnit(firstChildId);
                // Ids with no unit and children that are not rendered are skipped.
                if (child != null && child.isRendered()) {
                    child.unload();
                }
            }
        }
        super.unload();
        // Passing false never calls release; it resets the flag so the next warning releases
        // again.
        setMemoryWarning(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final ActionResult bind(RenderManager rm, String proxyId, Map data) {
        super.bind(rm, proxyId, data);
        // Retries an allocation that onShow put off while data was missing. The flag is
        // cleared first so the retry runs once.
        if (pendingRefresh) {
            pendingRefresh = false;
            onShow();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onShow() {
        if (data == null) {
            // データ未設定時は後で再実行するよう記録する。
            pendingRefresh = true;
            return;
        }

        Map properties = data;
        Object  firstChildren = properties.get("firstChildren");
        ArrayList<String> firstChildrenIds = null;
        // Collects allocation results in list order; it is handed to startChildAllocation even
        // when empty.
        ArrayList childDescriptors = new ArrayList<>();

        if (firstChildren != null && firstChildren instanceof ArrayList) {
            firstChildrenIds = (ArrayList<String>) firstChildren;

            for (String firstChildId : firstChildrenIds) {
                Element child = ((UnitManager)manager).getUnit(firstChildId);
                // Children that are already rendered are neither allocated again nor queued.
                if (child != null && !child.isRendered()) {
                    childDescriptors.add(child.allocate(updateMode));
                } else if (child == null) {
                    // 未生成の子はこのビューのIDと共に保留登録する。
                    ((UnitManager)manager).pendingOpens.put(firstChildId, proxyId);
                }
            }
        }
        startChildAllocation(childDescriptors);
        readyToDraw = true;
    }

    public void setMemoryWarning(boolean warning) {
        // Releases only when the warning turns on from off: false→true releases, true→true does
        // not, so repeated warnings release once until the flag is reset.
        if (warning && !memoryWarning) {
            ((UnitManager) manager).release();
        }
        memoryWarning = warning;
    }

    public void setWorldCreated(boolean created) {
        worldCreated = created;
        if (created && worldCreatedCallback != null) {
            worldCreatedCallback.run();
        }
    }
}
