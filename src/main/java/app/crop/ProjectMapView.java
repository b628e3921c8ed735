/*
 * Map container that reruns onShow after each property update. Once readyToDraw is set, it
 * triggers PROJECT_FOCUS_IN on resume and PROJECT_FOCUS_OUT on pause through the script side.
 */
package app.crop;

import android.content.Context;

import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import java.util.Map;

public final class ProjectMapView extends MeasuredMapView {

    public ProjectMapView(Context context) {
        super(context);
    }

    @Override
    public final void updateProperties(Map map) {
        super.updateProperties(map);
        onShow();
    }

    @Override
    public final void onResume() {
        if (readyToDraw) {
            RenderManager rendermanager = manager;
            // The event names this view by its proxyId; before readyToDraw no focus event is sent.
            String s = new StringBuilder("window.core.triggerEvent('").append(proxyId).append("', 'PROJECT_FOCUS_IN')").toString();
            ((UnitManager) rendermanager).evaluateScript(s, null);
        }
    }

    @Override
    public final void onPause() {
        if (readyToDraw) {
            RenderManager rendermanager = manager;
            String s = new StringBuilder("window.core.triggerEvent('").append(proxyId).append("', 'PROJECT_FOCUS_OUT')").toString();
            ((UnitManager) rendermanager).evaluateScript(s, null);
        }
    }
}
