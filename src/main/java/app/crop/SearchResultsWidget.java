/*
 * Web widget that intercepts "newSearchResults" messages and passes their first argument to the
 * script side as a JSON schema. Other events go to WebWidget.handleMessage. A message that does
 * not parse to a map is dropped.
 */
package app.crop;

import android.content.Context;

import app.device.JsonUtil;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import java.util.ArrayList;
import java.util.HashMap;

public final class SearchResultsWidget extends WebWidget {
    public SearchResultsWidget(Context context) {
        super(context);
    }

    @Override
    public final void handleMessage(String message) {
        HashMap map = JsonUtil.fromJson(HashMap.class, message);
        if (map != null) {
            if (map.get("event").equals("newSearchResults")) {
                Object args = map.get("args");
                if (args instanceof ArrayList) {
                    Object schema = ((ArrayList) args).get(0);
                    // A null first argument is concatenated as the literal null, so
                    // setUpdatedSchema receives [null].
                    if (schema != null) {
                        schema = JsonUtil.toJson(schema);
                    }
                    ((UnitManager) manager).evaluateScript("window.core.triggerFunction('" + this.proxyId + "', 'setUpdatedSchema', [" + schema + "])", null);
                    return;
                }
                // A "newSearchResults" message whose args are not a list is consumed without any
                // script call.
                return;
            }
            super.handleMessage(message);
        }
    }
}
