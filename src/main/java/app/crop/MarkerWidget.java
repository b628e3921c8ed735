/*
 * WebWidget variant that never loads a page: loadUrl, sendEvent and destroyWebView do nothing.
 * updateData and loadWebView each rebuild the init payload from a data map and keep its first
 * element as config. sendMarkerEvent reports an event to the script side through the first marker
 * whose id matches.
 */
package app.crop;

import android.content.Context;

import app.device.JsonUtil;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MarkerWidget extends WebWidget {
    public Map<String, Object> config;

    public MarkerWidget(Context context) {
        super(context);
        this.config = null;
    }

    @Override
    public void updateData(Map map, Map map2) {
        ArrayList initPayload = buildInitPayload(map);
        this.config = (Map) initPayload.get(0);
        ArrayList resources = (ArrayList) initPayload.get(1);
        ArrayList resourceList = (ArrayList) initPayload.get(1);
    }

    @Override
    public void sendEvent(Object value, String name) {
    }

    @Override
    public final void loadUrl(String url) {
    }

    @Override
    public void destroyWebView() {
    }

    @Override
    public void loadWebView() {
        ArrayList initPayload = buildInitPayload(this.data);
        this.config = (Map) initPayload.get(0);
        ArrayList resources = (ArrayList) initPayload.get(1);
        ArrayList resourceList = (ArrayList) initPayload.get(1);
    }

    public final void sendMarkerEvent(String markerId, HashMap eventData) {
        // Stops at the first marker whose "id" equals markerId. When none matches, no script is
        // run.
        for (Iterator it = markers.keySet().iterator(); it.hasNext();) {
            String markerKey = (String) it.next();
            if (markerId.equals(((Map) markers.get(markerKey)).get("id"))) {
                ((UnitManager) manager).evaluateScript("window.core.triggerEvent('" + this.proxyId + "', 'MARKER', ['" + markerKey.replace("\\", "\\\\").replace("'", "\\'") + "', " + JsonUtil.mapToJsonString(eventData, null) + "])", null);
                break;
            }
        }
    }
}
