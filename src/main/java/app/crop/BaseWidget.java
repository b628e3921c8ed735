/*
 * Base unit for the render tree, driven by a RenderManager. bind must come first, because it
 * supplies the proxy id, the data map and the manager that the other methods read. allocate
 * creates a pending render task, and onShow marks the unit rendered and resolves that task through
 * applyUpdate. unload rejects the task and clears rendered. updateProperties marks the unit
 * attached and runs an onShow that was deferred earlier. The flat-child methods walk
 * "flat_child_ids" through the manager's units, recursing into each child.
 */
package app.crop;

import android.content.Context;
import android.content.Intent;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.TriggerEventCallback;
import com.dratazo.sdk.core.ui.manager.UnitManager;
import element.Element;
import element.ElementListener;
import element.Priority;
import action.ActionResult;
import task.AsyncResult;

public class BaseWidget implements Element {
    /**
     * Set only by setAnimatedProperties.
     */
    public List<String> childIds;
    public Map data = null;
    /**
     * Held weakly, so getContext returns null once the context has been collected.
     */
    public WeakReference<Context> contextRef = null;
    public RenderManager manager = null;
    public String proxyId = null;
    public Boolean hidden = Boolean.FALSE;
    public boolean rendered = false;
    /**
     * Holds the "data" value of each marker, keyed by marker key; setMarkers fills it.
     */
    public HashMap<Object, Object> properties = null;
    /**
     * Priority that onShow passes to applyUpdate; allocate overwrites it with the caller's
     * priority.
     */
    public Priority updateMode = Priority.IMMEDIATE;
    /**
     * Promise returned by allocate. applyUpdate settles it only while it is still active.
     */
    public AsyncResult renderTask = null;
    public boolean enabled = true;
    public boolean muted = false;
    public boolean autoRender = false;
    public boolean attached = false;
    public boolean needToBeAllocated = false;
    public ArrayList<HashMap<String, Object>> rendererProperties = null;
    /**
     * Holds the event callbacks registered with addEventListener, keyed by event type.
     */
    public HashMap<String, ElementListener> childrenById = null;

    public BaseWidget(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.childrenById = new HashMap<>();
        new ArrayList<>();
        this.properties = new HashMap<>();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onDetach() {
        this.attached = false;
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void clear() {
        unload();
    }

    @Override
    public void unload() {
        applyUpdate(false, Priority.NORMAL);
        this.rendered = false;
    }

    @Override
    public void updateProperties(Map diffs) {
        // attached is set before the deferred onShow runs, so a subclass that defers while
        // unattached proceeds this time instead of deferring again.
        this.attached = true;
        if (this.needToBeAllocated && !this.rendered) {
            // The flag is cleared first, so the deferred show runs at most once for each time it
            // is requested.
            this.needToBeAllocated = false;
            onShow();
        }
    }

    @Override
    public final RenderManager getManager() {
        return this.manager;
    }

    @Override
    public final String getProxyId() {
        return this.proxyId;
    }

    @Override
    public final Map getData() {
        return this.data;
    }

    @Override
    public final boolean getHidden() {
        return this.hidden;
    }

    @Override
    public final ArrayList<HashMap<String, Object>> getRendererProperties() {
        return this.rendererProperties;
    }

    @Override
    public final boolean isRendered() {
        return this.rendered;
    }

    @Override
    public final void setAnimatedProperties(ArrayList arrayList) {
        this.childIds = arrayList;
    }

    @Override
    public final void setNeedToBeAllocated(boolean needToBeAllocated) {
        this.needToBeAllocated = needToBeAllocated;
    }

    @Override
    public final void removeEventListener(String type) {
        this.childrenById.remove(type);
    }

    @Override
    public final void addEventListener(String type, TriggerEventCallback callback) {
        this.childrenById.put(type, callback);
    }

    @Override
    public final void detachFlatChildren(HashMap indexes) {
        Map data = this.data;
        if (data != null) {
            Object childIds = data.get("flat_child_ids");
            if (childIds instanceof ArrayList) {
                for (String childId : (ArrayList<String>) childIds) {
                    Element unit = ((UnitManager) this.manager).getUnit(childId);
                    if (unit != null) {
                        unit.detachFlatChildren(indexes);
                    }
                }
            }
        }
    }

    @Override
    public final void attachFlatChildren(HashMap indexes) {
        Map data = this.data;
        if (data != null) {
            Object childIds = data.get("flat_child_ids");
            if (childIds instanceof ArrayList) {
                for (String childId : (ArrayList<String>) childIds) {
                    Element unit = ((UnitManager) this.manager).getUnit(childId);
                    if (unit != null) {
                        unit.attachFlatChildren(indexes);
                    }
                }
            }
        }
    }

    @Override
    public final void setProxyProperty(Object value, String property) {
        if (this.rendererProperties == null) {
            this.rendererProperties = new ArrayList<>();
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("property", property);
        map.put("value", value);
        this.rendererProperties.add(map);
    }

    @Override
    public final Boolean isRendererEnabled() {
        Map data = this.data;
        // True only when the data map has "renderer" mapped to true. The value is cast to Boolean,
        // so it must be one.
        return Boolean.valueOf(data != null && data.containsKey("renderer") && ((Boolean) this.data.get("renderer")).booleanValue());
    }

    @Override
    public ActionResult bind(RenderManager renderManager, String proxyId, Map data) {
        this.proxyId = proxyId;
        this.data = data;
        this.manager = renderManager;
        return null;
    }

    public final void applyUpdate(boolean start, Priority priority) {
        AsyncResult currentTask = this.renderTask;
        // Does nothing when no task exists or the task has already settled, so repeated show or
        // unload calls never settle it twice.
        if (currentTask == null || !currentTask.isActive()) {
            return;
        }
        if (start) {
            this.renderTask.resolve(priority);
            return;
        }
        this.renderTask.reject(priority);
        // Only an IMMEDIATE rejection also releases the manager. unload passes NORMAL, so
        // unloading alone never releases it.
        if (priority == Priority.IMMEDIATE) {
            ((UnitManager) this.manager).release();
        }
    }

    @Override
    public final AsyncResult allocate(Priority priority) {
        // Stored before onShow so that the resolution uses the caller's priority. The returned
        // task may already be resolved when this method returns.
        this.updateMode = priority;
        this.renderTask = new AsyncResult<>();
        onShow();
        return this.renderTask;
    }

    @Override
    public void onShow() {
        this.rendered = true;
        applyUpdate(true, this.updateMode);
    }

    @Override
    public final void updateData(Map newData, Map diffs) {
        this.data = newData;
    }

    /**
     * The script's load shows the unit, then hands its data on to updateProperties.
     */
    @Override
    public void load(Map data) {
        onShow();
        // In this class onShow has just set rendered, so the deferred-show branch in
        // updateProperties cannot fire from here.
        updateProperties(data);
    }

    @Override
    public void release() {
    }

    @Override
    public boolean isProxy() {
        return false;
    }

    @Override
    public boolean isActive() {
        return this.rendered;
    }

    public final Context getContext() {
        Reference reference = this.contextRef;
        if (reference != null) {
            return (Context) reference.get();
        }
        return null;
    }

    public void setMarkers(Map<String, Object> map) {
        // A null or empty map resets properties. Otherwise entries are merged: keys missing from
        // the new map keep their old values.
        if (map == null || map.size() <= 0) {
            this.properties = new HashMap<>();
            return;
        }
        for (String str : map.keySet()) {
            this.properties.put(str, ((Map) map.get(str)).get("data"));
        }
    }

    public void setAutoRender(Boolean autoRender) {
        this.autoRender = autoRender;
    }

    public void setMuted(Boolean value) {
        this.muted = value;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean containsChild(Element element) {
        // Every child counts as included here; the container subclass excludes hidden children.
        return true;
    }
}
