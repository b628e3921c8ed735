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
    boolean isReady();

    void setListeners(ArrayList arrayList);

    void reset();

    void applyData(Map map);

    void setValue(Object obj, String str);

    ActionResult performAction(RenderManager renderManager, String str, Map map);

    void load();

    void unload();

    void onActivityResult(int i, int i2, Intent intent);

    void clear();

    void refresh();

    void update(Map map, Map map2);

    Map getData();

    boolean getHidden();

    RenderManager getManager();

    String getProxyId();

    ArrayList getRendererProperties();

    void setId(String str);

    void deactivate();

    void activate();

    void setStyle(HashMap hashMap);

    void triggerEvent(String str, TriggerEventCallback triggerEventCallback);

    boolean contains(Element element);

    void setNeedToBeAllocated(boolean z);

    void setLayout(HashMap hashMap);

    /**
     * Allocation is asynchronous. The Priority argument ranks the request.
     */
    AsyncResult allocate(Priority priority);

    Boolean isVisible();
}
