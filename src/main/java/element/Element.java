/*
 * Contract met by every object that ElementFactory.obtain returns, letting a RenderManager drive
 * units, sensors and listeners in the same way. An element is bound to a manager under a proxy id
 * with its data, then moved through show, hide, pause, resume, unload and release. Property, data
 * and child updates, event listener registration, and asynchronous allocation at a Priority go
 * through the same interface.
 */
package element;

import android.content.Intent;

import action.ActionResult;

import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.TriggerEventCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import task.AsyncResult;

public interface Element {
    boolean isRendered();

    void setAnimatedProperties(ArrayList arrayList);

    void onHide();

    void updateProperties(Map diffs);

    void setProxyProperty(Object value, String property);

    ActionResult bind(RenderManager renderManager, String proxyId, Map data);

    /**
     * The script's load: shows the unit as onShow does, then updates its properties.
     */
    void load(Map data);

    void onShow();

    void unload();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void clear();

    void release();

    void updateData(Map newData, Map diffs);

    Map getData();

    boolean getHidden();

    RenderManager getManager();

    String getProxyId();

    ArrayList getRendererProperties();

    void removeEventListener(String type);

    void onPause();

    void onResume();

    void detachFlatChildren(HashMap indexes);

    void addEventListener(String type, TriggerEventCallback callback);

    boolean containsChild(Element element);

    void setNeedToBeAllocated(boolean needToBeAllocated);

    void attachFlatChildren(HashMap indexes);

    AsyncResult allocate(Priority priority);

    Boolean isRendererEnabled();

    boolean isProxy();

    boolean isActive();
}
