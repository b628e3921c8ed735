/*
 * Forwards widget events to a web-based scene unit and adds handling for an AR view. When the
 * "__ps_initialize" event arrives, it turns arMode off in the config and records a model path. A
 * later "activateAR" event uses that path to open an external AR viewer intent. The model file is
 * served from the local server's port. If no app can handle the intent, the failure is reported to
 * the script as a MARKER event on the "arError" marker.
 */
package app.crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.device.ActivityHelper;
import app.device.JsonUtil;
import app.server.LocalServer;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ArSceneViewer extends WebWidget {
    public String modelPath = null;

    public ArSceneViewer(Context context) {
        super(context);
    }

    @Override
    public final void sendEvent(Object value, String name) {
        Object firstResource;
        // The config map is changed in place before the event is passed on to super.sendEvent
        // below, so the web side receives arMode set to false. The path is the first resource's
        // "path" followed by the config's "path". For example, "models/" plus "chair.glb" gives
        // "models/chair.glb".
        if (name.equals("__ps_initialize") && (value instanceof ArrayList)) {
            ArrayList arguments = (ArrayList) value;
            Object first = arguments.get(0);
            if (first instanceof Map) {
                Map config = (Map) first;
                config.put("arMode", Boolean.FALSE);
                Object resources = arguments.get(2);
                if ((resources instanceof ArrayList) && ((ArrayList) resources).size() > 0 && (firstResource = ((ArrayList) resources).get(0)) != null && (firstResource instanceof Map)) {
                    this.modelPath = ((String) ((Map) firstResource).get("path")) + ((String) config.get("path"));
                }
            }
        }
        // "activateAR" always returns here and never reaches super.sendEvent. When there is no
        // project activity, nothing happens.
        if (name.equals("activateAR")) {
            Activity activity = ActivityHelper.getProjectActivity();
            Intent intent = new Intent("android.intent.action.VIEW");
            // The file parameter points the viewer at the local server, using LocalServer.port and
            // the path recorded during initialization.
            intent.setData(Uri.parse("https://arvr.google.com/scene-viewer/1.0").buildUpon().appendQueryParameter("file", "http://localhost:" + LocalServer.port + "/" + this.modelPath).appendQueryParameter("mode", "ar_preferred").build());
            // Restricting the intent to this one package is what makes startActivity throw
            // ActivityNotFoundException when that app is missing.
            intent.setPackage("com.google.ar.core");
            if (activity != null) {
                try {
                    activity.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException unused) {
                    // Report the failure through the marker whose id is "arError", if there is one
                    Iterator it = markers.keySet().iterator();
                    String markerKey;
                    // Scans the marker keys and stops at the first one whose map has id "arError".
                    // If none matches, it returns without telling the script anything.
                    do {
                        if (!it.hasNext()) {
                            return;
                        }
                        markerKey = (String) it.next();
                    } while (!"arError".equals(((Map) markers.get(markerKey)).get("id")));
                    ((UnitManager) manager).evaluateScript("window.core.triggerEvent('" + this.proxyId + "', 'MARKER', ['" + markerKey.replace("\\", "\\\\").replace("'", "\\'") + "', " + JsonUtil.mapToJsonString(new HashMap<>(), null) + "])", null);
                    return;
                }
            }
            return;
        }
        super.sendEvent(value, name);
    }
}
