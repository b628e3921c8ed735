package element;

import android.content.Intent;

import action.ActionResult;

import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.TriggerEventCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import task.AsyncResult;

/**
 * Contract for project elements built by ElementFactory. Besides lifecycle calls, it covers data
 * binding, scripted actions, events and allocation at a given Priority.
 */
public interface Element {
    boolean isRendered();

    void setAnimatedProperties(ArrayList arrayList);

    void onHide();

    void updateProperties(Map map);

    void setProxyProperty(Object obj, String str);

    ActionResult bind(RenderManager renderManager, String str, Map map);

    /**
     * The script's load: shows the unit as onShow does, then updates its properties.
     */
    void load(Map map);

    void onShow();

    void unload();

    void onActivityResult(int i, int i2, Intent intent);

    void clear();

    void release();

    void updateData(Map map, Map map2);

    Map getData();

    boolean getHidden();

    RenderManager getManager();

    String getProxyId();

    ArrayList getRendererProperties();

    void removeEventListener(String str);

    void onPause();

    void onResume();

    void detachFlatChildren(HashMap hashMap);

    void addEventListener(String str, TriggerEventCallback triggerEventCallback);

    boolean containsChild(Element element);

    void setNeedToBeAllocated(boolean z);

    void attachFlatChildren(HashMap hashMap);

    /**
     * Allocation is asynchronous. The Priority argument ranks the request.
     */
    AsyncResult allocate(Priority priority);

    Boolean isRendererEnabled();

    boolean isProxy();

    boolean isActive();
}
