/*
 * Makes a list of modules available to a loader view and reports the outcome to callbacks and to
 * the script side. A null or empty list goes straight to onFailure. If the current publication's
 * cached item set already holds every id, onReady runs and notifyModules is triggered at once.
 * Otherwise, unless a cache item with the id built from the list already exists, a new item is
 * cached with a download listener and a ModuleDownloadJob is started; the listener then drives
 * progress, completion and error reporting.
 */
package app.crop;

import app.cache.ItemCache;

import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;
import com.dratazo.sdk.external.PSCException;

import app.items.CacheItem;
import events.DownloadListener;
import publication.ModuleDownloadJob;
import app.publication.PublicationCache;
import app.publication.PublicationSession;
import app.device.JsonUtil;
import app.device.MainThreadExecutor;

import java.util.ArrayList;
import java.util.TreeSet;

public final class ModuleDownloadTask implements Runnable {

    public final ModuleLoaderView loader;
    public final ArrayList moduleIds;
    public final ModuleLoaderView.FloatCallback progressCallback;
    public final Runnable onReady;
    public final Runnable onFailure;

    public ModuleDownloadTask(ModuleLoaderView moduleloaderview, ArrayList arraylist, ModuleLoaderView.FloatCallback floatcallback, Runnable runnable, Runnable runnable1) {
        loader = moduleloaderview;
        moduleIds = arraylist;
        progressCallback = floatcallback;
        onReady = runnable;
        onFailure = runnable1;
    }

    @Override
    public final void run() {
        ArrayList arraylist = moduleIds;
        String moduleIdsJson = null;
        // JSON text of the ids is made only for a non-empty list. It serves both as the test for
        // the empty case and as the script argument later.
        if (arraylist != null && arraylist.size() > 0) {
            moduleIdsJson = JsonUtil.toJson(arraylist, null);
        }
        if (moduleIdsJson != null) {
            PublicationSession currentScene = loader.getCurrentProject();
            ArrayList arraylist2 = moduleIds;
            boolean flag = false;
            if (currentScene != null) {
                TreeSet treeset = PublicationCache.getInstance().getItemSet(currentScene.time, currentScene.publicationId);
                // A missing or empty set counts as not cached, which leads to the download path.
                if (treeset != null && treeset.size() > 0)
                    flag = treeset.containsAll(arraylist2);
            }
            if (!flag) {
                String id = CacheItem.buildId(moduleIds, null, 0L);
                // If an item with this id is already cached, nothing more is done and no callback
                // fires.
                if (ItemCache.getInstance().get(id) == null) {
                    final String moduleIdsList = moduleIdsJson;
                    PublicationSession session = loader.getCurrentProject();
                    // Without a current session no item is created and no callback fires.
                    if (session != null) {
                        CacheItem resource = new CacheItem(id, session.publicationId, session.time, false);
                        // The item is cached before the job starts, so a second run for the same
                        // ids stops at the check above.
                        ItemCache.getInstance().put(resource);
                        resource.listener = new DownloadListener(9) {

                            @Override
                            public final void onProgress(float f) {
                                (progressCallback).onFloat(f);
                            }

                            @Override
                            public final void onComplete() {
                                (progressCallback).onFloat(100.0F);
                                RenderManager rendermanager = loader.manager;
                                // On success, the script side first gets the downloaded ids and
                                // then recomputes unit properties by status. onReady runs after
                                // that, and notifyModules is sent last.
                                String s = new StringBuilder("window.core.triggerFunction('").append(loader.proxyId).append("', 'addDownloadedModuleIds', [").append(moduleIdsList).append("])").toString();
                                ((UnitManager) rendermanager).evaluateScript(s, null);
                                rendermanager = loader.manager;
                                s = new StringBuilder("window.core.triggerFunction('").append(loader.proxyId).append("', 'changeUnitsPropertiesByStatus')").toString();
                                ((UnitManager) rendermanager).evaluateScript(s, null);
                                (onReady).run();
                                rendermanager = loader.manager;
                                s = new StringBuilder("window.core.triggerFunction('").append(loader.proxyId).append("', 'notifyModules', [").append(moduleIdsList).append("])").toString();
                                ((UnitManager) rendermanager).evaluateScript(s, null);
                            }

                            @Override
                            public final void onError(PSCException pscexception) {
                                // onFailure runs only when it is set and the error is not a user
                                // cancel; notifyModules is sent for every error.
                                if (!(pscexception.getType() == PSCException.PSCExceptionType.CanceledByUser || onFailure == null))
                                    (onFailure).run();

                                RenderManager rendermanager = loader.manager;
                                String s = new StringBuilder("window.core.triggerFunction('").append(loader.proxyId).append("', 'notifyModules', [").append(moduleIdsList).append("])").toString();
                                ((UnitManager) rendermanager).evaluateScript(s, null);
                            }
                        };
                        MainThreadExecutor.execute(new ModuleDownloadJob(session, resource, moduleIds));
                    }
                }
            } else {
                (onReady).run();
                RenderManager rendermanager = loader.manager;
                String s = new StringBuilder("window.core.triggerFunction('").append(loader.proxyId).append("', 'notifyModules', [").append(moduleIdsJson).append("])").toString();
                ((UnitManager) rendermanager).evaluateScript(s, null);
            }
        } else if (onFailure != null)
            (onFailure).run();
    }
}
