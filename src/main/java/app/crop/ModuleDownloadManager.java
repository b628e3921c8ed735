/*
 * Widget that drives downloading and removal of a list of module ids through the unit registered
 * as "moduleListener", which getLoader finds and caches. download starts a ModuleDownloadTask in
 * the background with progress, completion and error callbacks. delete sends the ids to script
 * functions on that listener, then requests all resource URLs, whose result goes to
 * ModuleSyncCallback.
 */
package app.crop;

import android.content.Context;

import app.device.JsonUtil;
import app.device.MainThreadExecutor;
import app.core.EventStringBuilder;
import app.properties.PropertySynchronizer;
import com.dratazo.sdk.core.ui.manager.PSCV8Manager;
import com.dratazo.sdk.core.ui.manager.UnitManager;
import app.sync.Syncable;

import java.util.ArrayList;

/**
 * Holds module ids and forwards removal and download to the "moduleListener" unit. It has no
 * states: setPropertyValue ignores calls and sendSynchronizationStatus returns false.
 */
public final class ModuleDownloadManager extends BaseWidget implements Syncable {
    /**
     * Ids that download and delete act on; both hand this list object to the work they start.
     */
    public ArrayList<String> moduleIds = new ArrayList<String>();
    public ModuleLoaderView listener = null;
    public PropertySynchronizer syncable = null;

    public ModuleDownloadManager(Context context) {
        super(context);
    }

    @Override
    public final PropertySynchronizer getSyncable() {
        // Created on first request and reused afterwards.
        if(syncable == null) {
            syncable = new PropertySynchronizer(this);
        }
        return syncable;
    }

    @Override
    public final void setPropertyValue(String property, float value, boolean animated) {
    }

    @Override
    public final boolean sendSynchronizationStatus(boolean internal, boolean force) {
        return false;
    }

    public final void delete() {
        ModuleLoaderView listener = getLoader();
        final ArrayList<String> unloaded = this.moduleIds;

        String serializedIds = null;
        // With a null or empty list no script is evaluated at all.
        if(unloaded!= null && unloaded.size() > 0) {
            serializedIds = JsonUtil.join(unloaded, null);
        }
        // The script calls are issued in this order: remove the ids, change unit properties by
        // status, notify modules, then fetch all resource URLs, whose result reaches
        // ModuleSyncCallback along with the listener and the id list. The listener must be
        // non-null here.
        if(serializedIds != null) {
            ((UnitManager)listener.manager).evaluateScript(EventStringBuilder.concat(new StringBuilder("window.core.triggerFunction('"), listener.proxyId, "', 'removeDownloadedModuleIds', [", serializedIds, "])"), null);
            ((UnitManager)listener.manager).evaluateScript(EventStringBuilder.concat(new StringBuilder("window.core.triggerFunction('"), listener.proxyId, "', 'changeUnitsPropertiesByStatus')"), null);
            ((UnitManager)listener.manager).evaluateScript(EventStringBuilder.concat(new StringBuilder("window.core.triggerFunction('"), listener.proxyId, "', 'notifyModules', [", serializedIds, "])"), null);
            ((PSCV8Manager)listener.manager).evaluateScript("window.core.getAllResourceUrls()", new ModuleSyncCallback(listener, unloaded));
        }
    }

    public final void download() {
        // A one-element array gives ProgressAnimation a flag, starting true, that it holds by
        // reference and can change.
        boolean[] flag = {true};
        ModuleLoaderView listener = getLoader();
        ArrayList<String> ids = this.moduleIds;
        DownloadEventNotifier onComplete = new DownloadEventNotifier(this);
        ProgressAnimation onProgress = new ProgressAnimation(this, flag);
        DownloadErrorNotifier onError = new DownloadErrorNotifier(this);
        MainThreadExecutor.runInBackground(new ModuleDownloadTask(listener, ids, onProgress, onComplete, onError));
    }

    public final ModuleLoaderView getLoader() {
        // If the unit is not found, null is not cached, so the next call looks it up again.
        if(listener==null) {
            listener = (ModuleLoaderView)((UnitManager)manager).getUnit("moduleListener");
        }
        return listener;
    }

}
