/*
 * On bind, sends the module ids that PublicationCache holds for the current publication session to
 * the script side, then asks it to update unit properties by status. getCurrentProject picks the
 * session: the cache's current one if it belongs to this view's manager, otherwise the project
 * session of the manager's activity. bind calls getCurrentProject only after super.bind.
 * onUnitChangeProperties lets the script side re-show a unit by id.
 */
package app.crop;

import android.content.Context;

import app.device.JsonUtil;
import app.publication.PublicationCache;
import app.publication.PublicationSession;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import element.Element;

import action.ActionResult;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

public final class ModuleLoaderView extends BaseWidget {

    public ModuleLoaderView(Context context) {
        super(context);
    }

    public static class FloatCallback {
        public void onFloat(float f) { throw null; }
    }

    @Override
    public final ActionResult bind(RenderManager rm, String proxyId, Map data) {
        super.bind(rm, proxyId, data);

        PublicationSession currentProject = getCurrentProject();
        if (currentProject != null) {
            PublicationCache cache = PublicationCache.getInstance();
            // The item set is keyed by the session's time and publication id.
            TreeSet<String> itemSet = cache.getItemSet(currentProject.time, currentProject.publicationId);
            // A null or empty set sends nothing to the script side.
            if (itemSet != null && itemSet.size() > 0) {
                ArrayList<String> ids = new ArrayList<>(itemSet);
                // ダウンロード済みモジュールIDをJS側へ通知する
                String json = null;
                if (ids.size() > 0) {
                    // The JSON text is placed inside [ ], so the script function gets it as its
                    // single argument.
                    json = JsonUtil.toJson(ids, null);
                }
                if (json != null) {
                    // The ids are sent first and the status change after, so it sees them. proxyId
                    // is the target of both calls.
                    String script = "window.core.triggerFunction('" + proxyId + "', 'addDownloadedModuleIds', [" + json + "])";
                    ((UnitManager) rm).evaluateScript(script, null);
                    ((UnitManager) rm).evaluateScript("window.core.triggerFunction('" + proxyId + "', 'changeUnitsPropertiesByStatus')", null);
                }
            }
        }
        return null;
    }

    public final PublicationSession getCurrentProject() {
        // このビューのmanagerに属する現在のセッションを優先し、なければアクティビティのセッションを返す。
        PublicationSession session = PublicationCache.getInstance().getCurrentSession();
        // The check compares manager references, so a current session that belongs to another
        // manager falls through to the activity's session.
        if (session != null && session.manager == this.manager) return session;

        RenderManager rm = this.manager;
        if (rm != null) {
            PSCProjectFolderActivity a = ((UnitManager)rm).activity;
            if (a != null) {
                // Returns null when there is no manager or no activity.
                return a.projectSession;
            }
        }
        return null;
    }

    public final void onUnitChangeProperties(String id, Boolean b) {
        // Only true re-shows the unit, and an unknown id is ignored.
        if (b) {
            Element target = ((UnitManager)manager).getUnit(id);
            if (target != null) {
                target.onShow();
            }
        }
    }
}
