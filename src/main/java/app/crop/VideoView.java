/*
 * A video widget that stores its resource source at bind time and reports closing to script. close
 * finishes the current video activity on the main thread. Any activity result then fires an
 * OBJECT_CLOSED event for this widget's proxy id through the manager's evaluateScript.
 */
package app.crop;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import action.ActionResult;
import app.device.MainThreadExecutor;
import app.result.ActivityResultListener;
import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;

public final class VideoView extends BaseWidget implements ActivityResultListener {
    public String resourcesPath = null;

    public VideoView(Context context) {
        super(context);
    }

    @Override
    public final ActionResult bind(RenderManager unitManager, String id, final Map properties) {
        super.bind(unitManager, id, properties);
        resourcesPath = VideoObject.extractSource((Map) properties.get("resources"));
        return null;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every request and result code triggers the same event. manager must be a UnitManager for
        // the cast below to work.
        String s = "window.core.triggerEvent('" + proxyId + "', 'OBJECT_CLOSED')";
        ((UnitManager) manager).evaluateScript(s, null);
    }

    @Override
    public final void close() {
        // CloseVideoActivityTask does nothing when no video activity is currently set.
        MainThreadExecutor.runOnMainThread(new CloseVideoActivityTask());
    }
}
