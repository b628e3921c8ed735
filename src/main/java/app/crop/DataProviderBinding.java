/*
 * Keeps a data provider's schema in step across the publication cache, the server and the script
 * engine, with one cache entry per provider id (proxyId) holding the keys base, update, updated_at
 * and resources. bind seeds that entry or reads it back, and sends any cached update or resources
 * into script. refresh fetches the provider's JSON and hands the result to applySchema.
 * applySchema rewrites the entry, tells script the new and previous schema, and in its callback
 * may start a module download that carries a notifyUnits task. onSchemaUpdated stores script-side
 * changes under update.
 */
package app.crop;

import action.ActionResult;
import app.cache.ItemCache;
import app.network.HostConfig;
import app.context.AppContext;
import core.DateUtil;
import app.core.EventStringBuilder;
import app.device.JsonUtil;
import app.device.MainThreadExecutor;
import app.network.GetRequest;
import app.network.HttpClient;
import app.network.HttpRequest;
import app.publication.PublicationCache;
import app.publication.PublicationSession;
import publication.ModuleDownloadJob;
import app.items.CacheItem;
import task.DelayedTask;

import android.content.Context;

import com.eclipsesource.v8.V8Object;
import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.PSCV8Manager;
import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;
import com.dratazo.sdk.external.PSCPublication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public final class DataProviderBinding extends BaseWidget {
    /**
     * Last schema taken from the cache or from applySchema; stays null when bind finds no cache
     * entry and the options have no schema key.
     */
    public Object schema;

    public DataProviderBinding(Context context) {
        super(context);
    }

    @Override
    public final ActionResult bind(RenderManager renderManager, String dpId, Map options) {
        super.bind(renderManager, dpId, options);

        // A null map means this provider has no cached entry yet, so the options seed one below.
        TreeMap cache = PublicationCache.getInstance().getDataMap(dpId, false);
        if (cache == null) {
            if (options.containsKey("schema")) {
                Map schema2 = (Map) options.get("schema");
                if (schema2 != null) {
                    // Shallow copy, so later changes to the options map itself do not reach the
                    // cached base.
                    schema2 = new HashMap(schema2);
                }
                // A fresh entry has only base and updated_at; if the options hold a null schema,
                // base is null.
                TreeMap treeMap = new TreeMap();
                treeMap.put("base", schema2);
                treeMap.put("updated_at", options.get("updatedAt"));
                PublicationCache.getInstance().putData(dpId, treeMap);
                this.schema = schema2;
            }
        } else {
            // An update written by onSchemaUpdated wins over base and is replayed into script
            // through setUpdatedSchema.
            if (cache.containsKey("update")) {
                this.schema = cache.get("update");
                ((UnitManager) renderManager).evaluateScript(EventStringBuilder.builder("window.core.triggerFunction('", dpId, "', 'setUpdatedSchema', [").append(JsonUtil.toJson(cache.get("update"))).append("])").toString(), null);
            } else {
                this.schema = cache.get("base");
            }
            // The cache counts as stale when it has no updated_at or the options are newer, e.g.
            // cached 1000 and options 1200; in mode 2 the options schema is applied at once with
            // empty resources and override true.
            if (!cache.containsKey("updated_at") || ((Number) options.get("updatedAt")).longValue() > ((Number) cache.get("updated_at")).longValue()) {
                if (AppContext.getMode() == 2) {
                    applySchema(options.get("schema"), (Number) options.get("updatedAt"), new ArrayList(), true);
                } else {
                    // Outside mode 2 the stale entry is kept, and refresh later sends this
                    // cached timestamp.
                    this.data.put("updatedAt", cache.get("updated_at"));
                }
            } else {
                // The cache is current, so only the resources stored by an earlier applySchema are
                // instantiated again.
                Object resources = cache.get("resources");
                if (resources != null) {
                    ((UnitManager) renderManager).evaluateScript(EventStringBuilder.builder("window.core.triggerFunction('", dpId, "', 'instantiateDPResources', [").append(JsonUtil.toJson(resources)).append("])").toString(), null);
                }
            }
        }
        // Always returns null.
        return null;
    }

    /**
     * Writes to update rather than base, so base stays as the previous schema that applySchema
     * later sends to script; when no entry exists, the call changes nothing.
     */
    public final void onSchemaUpdated(Object newSchema) {
        TreeMap cache = PublicationCache.getInstance().getDataMap(this.proxyId, false);
        if (cache != null) {
            cache.put("update", newSchema);
            this.schema = newSchema;
            PublicationCache.getInstance().putData(this.proxyId, cache);
        }
    }

    /**
     * The URL is chosen in order: an explicit data url, then in mode 2 the base URL with data
     * updatedAt as u (set by bind or a prior refresh), otherwise the dev URL with the current time
     * cast to int. force makes a 304 reapply the stored schema and sends override false on 200.
     */
    public final void refresh(final Boolean force) {
        String url;
        String dpId = this.proxyId;
        if (this.data.containsKey("url")) {
            url = (String) this.data.get("url");
        } else if (AppContext.getMode() == 2) {
            url = String.format(Locale.ENGLISH, "%s/assets/dataproviders/get/%s.json?u=%d", HostConfig.getBaseUrl(), dpId, ((Number) this.data.get("updatedAt")).longValue());
        } else {
            url = String.format(Locale.ENGLISH, "%s/assets/dataproviders/get/%s.json?dev=1&%d", HostConfig.getDevUrl(), dpId, (int) System.currentTimeMillis());
        }
        // The token header is only added when the current publication has a model with a token.
        PSCPublication currentPublication = app.publication2.PublicationCache.getInstance().currentPublication;
        String token = null;
        if (currentPublication != null) {
            PSCPublicationModel model = app.publication2.PublicationCache.getInstance().findModel(currentPublication);
            if (model != null) {
                token = model.getToken();
            }
        }
        HttpRequest request = new GetRequest(url);
        if (token != null) {
            request.setHeader("X-PS-Token", token);
        }
        // The exception argument is not read; only status 200 and 304 are handled, and any other
        // response leaves state unchanged.
        HostConfig.send(request, new HttpClient.HttpResponseCallback() {
            @Override
            public final void onResponse(Exception exception, HttpRequest httpRequest, Object body) {
                String json = (String) body;
                if (httpRequest != null && httpRequest.getStatusCode() == 200) {
                    HashMap response = JsonUtil.fromJson(HashMap.class, json);
                    // Integer division by 1000 drops the last three digits, e.g. 123456 becomes
                    // 123.
                    Long updatedAt = DateUtil.parseTimestamp((String) response.get("updated_at")) / 1000;
                    Object resources = response.get("resources");
                    // Resources are instantiated in script before the schema is applied; when
                    // absent, an empty list is stored so the cache always holds a list.
                    if (resources != null) {
                        DataProviderBinding dataProviderBinding = DataProviderBinding.this;
                        ((UnitManager) dataProviderBinding.manager).evaluateScript(new StringBuilder("window.core.triggerFunction('").append(dataProviderBinding.proxyId).append("', 'instantiateDPResources', [").append(JsonUtil.toJson(resources)).append("])").toString(), null);
                    } else {
                        resources = new ArrayList();
                    }
                    // Stored so the next mode-2 refresh sends this value as u.
                    DataProviderBinding.this.data.put("updatedAt", updatedAt);
                    // override is the inverse of force: a normal refresh sends true, a forced one
                    // false.
                    DataProviderBinding.this.applySchema(((Map) response.get("data")).get("schema"), updatedAt, (ArrayList) resources, !force);
                } else if (httpRequest != null && httpRequest.getStatusCode() == 304 && force.booleanValue()) {
                    // A 304 without force does nothing.
                    DataProviderBinding.this.applySchema(DataProviderBinding.this.data.get("schema"), (Number) DataProviderBinding.this.data.get("updatedAt"), new ArrayList(), false);
                }
            }
        });
    }

    /**
     * Replaces the cached base, updated_at and resources, sends remoteSchemaUpdated to script with
     * new schema, previous base and override as JSON, then in the script callback may start a
     * download keyed by provider id and updatedAt.
     */
    public final void applySchema(Object newSchema, final Number updatedAt, final ArrayList resources, Boolean override) {
        Object previousSchema = null;
        TreeMap cache = PublicationCache.getInstance().getDataMap(this.proxyId, false);
        if (cache != null) {
            Object oldSchema = cache.get("base");
            previousSchema = oldSchema;
            // Shallow-clones a HashMap or ArrayList base; any other value is passed on as it is.
            if (oldSchema instanceof HashMap) {
                previousSchema = ((HashMap) oldSchema).clone();
            } else if (oldSchema instanceof ArrayList) {
                previousSchema = ((ArrayList) oldSchema).clone();
            }
            cache.put("base", newSchema);
            cache.put("updated_at", updatedAt);
            cache.put("resources", resources);
            this.schema = newSchema;
            PublicationCache.getInstance().putData(this.proxyId, cache);
        } else {
            // Without a cache entry nothing is stored and this.schema keeps its value; script
            // still gets the new schema with null as previous.
            previousSchema = null;
        }
        Object schema2;
        final String dpId;
        final Object oldSchema2;

        schema2 = newSchema;
        dpId = this.proxyId;
        oldSchema2 = previousSchema;
        ((PSCV8Manager) this.manager).evaluateScript(new StringBuilder("window.core.triggerFunction('").append(dpId).append("', 'remoteSchemaUpdated', [").append(JsonUtil.toJson(schema2)).append(", ").append(JsonUtil.toJson(oldSchema2)).append(", ").append(JsonUtil.toJson(override)).append("])").toString(), new UnitManager.ScriptCallback() {
            @Override
            public final void onResult(V8Object v8Object) {
                final BaseWidget widget = DataProviderBinding.this;
                // notifyUnits is only reached through this task, which is handed to the cache item
                // below.
                DelayedTask delayedTask = new DelayedTask(9) {
                    @Override
                    public final void run() {
                        DataProviderBinding dataProviderBinding = DataProviderBinding.this;
                        ((UnitManager) dataProviderBinding.manager).evaluateScript(EventStringBuilder.join(new StringBuilder("window.core.triggerFunction('"), dataProviderBinding.proxyId, "', 'notifyUnits')"), null);
                    }
                };
                final Number number = updatedAt;

                // One cache item per provider and timestamp: a later apply with the same updatedAt
                // finds it and starts no second download.
                String resId = CacheItem.buildId(Arrays.asList(widget.proxyId), null, number.longValue());
                // A manager, an activity and a project session are all required; if any is null,
                // no item or job is created.
                if (ItemCache.getInstance().get(resId) == null) {
                    RenderManager renderManager = widget.manager;
                    if (renderManager != null) {
                        PSCProjectFolderActivity activity = ((UnitManager) renderManager).activity;
                        if (activity != null) {
                            PublicationSession publicationSession = activity.projectSession;
                            if (publicationSession != null) {
                                CacheItem resource = new CacheItem(resId, publicationSession.publicationId, publicationSession.time, false);
                                // The item is cached before the job is posted, so a repeat apply
                                // for the same id already finds it.
                                ItemCache.getInstance().put(resource);

                                resource.task = delayedTask;
                                PublicationCache publicationCache = PublicationCache.getInstance();
                                String publicationId = publicationSession.publicationId;
                                TreeSet itemSet = publicationCache.getItemSet(publicationSession.time, publicationId);
                                ArrayList itemIds = null;
                                // A missing or empty item set passes null rather than an empty
                                // list.
                                if (itemSet != null && itemSet.size() > 0) {
                                    itemIds = new ArrayList(itemSet);
                                }
                                // The download job gets the session, the item carrying the
                                // notifyUnits task and the known item ids, and runs via the main
                                // thread.
                                MainThreadExecutor.post(new ModuleDownloadJob(publicationSession, resource, itemIds));
                            }
                        }
                    }
                }
            }
        });
    }
}
