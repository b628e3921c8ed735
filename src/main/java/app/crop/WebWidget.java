/*
 * Hosts an AppWebView, created on the main thread by loadWebView, which then loads mainUrl. The
 * url is loaded directly when online, through the local server for an offline html resource, or
 * handed to an external viewer when it is a PDF. Messages for the page go through sendEvent, which
 * queues them in pendingMessages while no web view exists or the page has not loaded. Messages
 * from the page arrive in handleMessage as JSON and become script calls on the unit manager, url
 * opens or property synchronization. Marker data from setMarkers and resource paths resolved by
 * buildInitPayload form the __ps_update payload, and unload tears the web view down through
 * destroyWebView.
 */
package app.crop;

import app.animation.AnimationTrack;
import app.bridge.CreationLock;
import common.AppConstants;
import app.core.ConnectivityUtil;
import app.core.EventStringBuilder;
import app.device.ActivityHelper;
import app.device.AssetFiles;
import app.device.CookieStore;
import app.device.FileUtils;
import app.device.JsonUtil;
import app.network.HostConfig;
import app.listener.NetworkStateListener;
import app.network.NetworkEvent;
import app.properties.PropertySynchronizer;
import app.server.LocalServer;
import app.sync.Syncable;
import app.webview.AppWebView;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.activity.webview.PSCWebViewActivity;
import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Syncable is served by a lazily created PropertySynchronizer, and network state changes arrive
 * through onResult.
 */
public class WebWidget extends ShadowLayout implements Syncable, NetworkStateListener {
    /**
     * Each entry is [nodeType, arg], added by sendEvent. The list is replaced with an empty one
     * when the web view is destroyed.
     */
    public ArrayList<ArrayList> pendingMessages;
    /**
     * The page loaded by loadWebView. It is used as is when online, or appended to the offline
     * package path. It defaults to index.html.
     */
    public String mainUrl;
    /**
     * sendEvent delivers directly only while this is TRUE; destroyWebView resets it to FALSE.
     */
    public Boolean pageLoaded;
    /**
     * Data maps of the marker entries kept by setMarkers, sent as the second element of the init
     * payload.
     */
    public List markerData;
    /**
     * The last url passed to loadUrl, stored even when no web view exists.
     */
    public String currentUrl;
    public AppWebView webView;
    /**
     * When TRUE, loadUrl passes the url straight to the web view.
     */
    public Boolean isOnlineCached;
    /**
     * Scroll and zoom flags are kept so a web view created later by loadWebView receives the same
     * settings.
     */
    public Boolean isScrollEnabled;
    public Boolean isZoomEnabled;
    /**
     * Applied to the web view only when non-empty.
     */
    public String customUA;
    public PropertySynchronizer syncable;


    public WebWidget(Context context) {
        super(context);
        webView = null;
        isOnlineCached = pageLoaded = Boolean.FALSE;
        currentUrl = null;
        pendingMessages = new ArrayList<ArrayList>();
        mainUrl = "index.html";
        syncable = null;
        isScrollEnabled = isZoomEnabled = Boolean.TRUE;
        customUA = null;
        markerData = new ArrayList();
        // ViewGroups skip onDraw by default; this turns drawing back on for this layout.
        setWillNotDraw(false);
    }

    @Override
    public final boolean sendSynchronizationStatus(boolean internal, boolean force) {
        return false;
    }

    /**
     * The teardown runs immediately on the main thread and is posted to this view otherwise. The
     * null check is repeated inside because the field may have changed before a posted runnable
     * runs.
     */
    public void destroyWebView() {
        if (webView != null) {
            Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    if (WebWidget.this.webView != null) {
                        WebWidget.this.webView.detachBridge();
                        WebWidget.this.removeView(WebWidget.this.webView);
                    }
                    WebWidget.this.webView = null;
                    WebWidget.this.pageLoaded = Boolean.FALSE;
                    WebWidget.this.pendingMessages = new ArrayList<ArrayList>();
                }
            };

            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                runnable.run();
            } else {
                post(runnable);
            }
        }
    }

    @Override
    public final boolean dispatchTouchEvent(final MotionEvent motionEvent) {
        // Returning false while user interaction is off drops the whole gesture for this layout
        // and its children, including the web view.
        if (!this.getUserInteraction()) {
            return false;
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public PropertySynchronizer getSyncable() {
        if (this.syncable == null) {
            this.syncable = new PropertySynchronizer(this);
        }
        return this.syncable;
    }

    /**
     * Evaluates window.core.triggerEvent('<proxyId>', 'OBJECT_ONLINE') or the same call with
     * OBJECT_OFFLINE, through the unit manager.
     */
    public final void sendOnlineStatus(boolean online) {
        String event = online ? "OBJECT_ONLINE" : "OBJECT_OFFLINE";
        RenderManager manager = this.manager;
        String script = EventStringBuilder.build(new StringBuilder("window.core.triggerEvent('"), this.proxyId, "', '", event, "')");
        ((UnitManager) manager).evaluateScript(script, null);
    }

    @Override
    public AnimationTrack createOpacityAnimation(Number number) {
        // The start alpha is read when the track is built, not when it first updates.
        final float start = getAlpha();
        final float target = number.floatValue();
        AnimationTrack track = new AnimationTrack(this, "animateOpacity");
        track.done = true;
        track.updaters.add(new AnimationTrack.Updater() {
            @Override
            public final boolean update(float progress) {
                // Linear interpolation. For example, start 0.2, target 1.0 and progress 0.5 give
                // 0.6. update always returns false.
                WebWidget.this.setAlpha((target - start) * progress + start);
                return false;
            }
        });
        return track;
    }

    /**
     * With a web view and online, the url is loaded directly. Offline without an htmlResource,
     * nothing loads. Offline with an htmlResource, its data string is the package path, and a
     * non-string data value stops here.
     */
    public void loadUrl(String data) {
        currentUrl = data;
        if (webView != null) {
            if (isOnlineCached || this.data.get("htmlResource") == null) {
                if (isOnlineCached) {
                    webView.loadUrl(data);
                }
            } else {
                final Object value = ((Map)this.data.get("htmlResource")).get("data");

                if (!(value instanceof String)) {
                    return;
                }

                if (data.endsWith(".pdf")) {
                    PSCProjectFolderActivity projectActivity = ActivityHelper.getProjectActivity();
                    Intent intent = new Intent("android.intent.action.VIEW");
                    StringBuilder sb = new StringBuilder();
                    sb.append("content://");
                    sb.append(projectActivity.getPackageName());
                    sb.append("/");
                    sb.append(data.length());
                    sb.append("/");
                    sb.append(value);
                    sb.append(data);
                    intent.setDataAndType(Uri.parse(sb.toString()), "application/pdf");
                    // setFlags replaces every other flag.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    try {
                        projectActivity.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // Shown when no installed app handles a PDF view intent.
                        Toast.makeText(projectActivity, "No Application Available to View PDF", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Offline content is served by the embedded local server.
                    AppWebView webView = this.webView;
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("http://localhost:");
                    sb2.append(LocalServer.port);
                    sb2.append("/");
                    sb2.append(AssetFiles.getCachedPath(((String) value).replace("-extract/", ".zip")));
                    sb2.append("/");
                    sb2.append(data);
                    webView.loadUrl(sb2.toString());
                }
            }
        }
    }

    /**
     * Request code 1 answers the page's file chooser. A null intent
     * means a camera capture, read from cameraImagePath. The callback always receives an array,
     * empty on cancel, and is then cleared so it fires only once.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        AppWebView webView = this.webView;
        // instanceof also rejects a null web view.
        if (webView instanceof AppWebView) {
            int sdkInt = Build.VERSION.SDK_INT;
            if (requestCode == 1 && webView.fileCallback != null) {
                Uri[] selectedUri = new Uri[0];
                String path;
                // Any result other than RESULT_OK leaves the empty array.
                if (resultCode == Activity.RESULT_OK) {
                    if (imageReturnedIntent == null) {
                        path = webView.cameraImagePath;
                        if (path != null) {
                            selectedUri = new Uri[] { Uri.parse(path) };
                        }
                    } else {
                        path = imageReturnedIntent.getDataString();
                        if (path != null) {
                            selectedUri = new Uri[]{Uri.parse(path)};
                        }
                    }
                }
                webView.fileCallback.onReceiveValue(selectedUri);
                webView.fileCallback = null;
            } else {
                ValueCallback callback = webView.fileCallback;
                // For any other request code, a pending chooser callback is answered with an empty
                // array and cleared, but only on API 28 and lower.
                if (callback != null && sdkInt <= 28) {
                    callback.onReceiveValue(new Uri[0]);
                    webView.fileCallback = null;
                }
            }
        }
    }

    @Override
    public final void onReady() {
        WebView webView = this.webView;
        if (webView != null && this.readyToDraw) {
            // resumeTimers acts on the timers of every web view in the process, not only this one.
            webView.resumeTimers();
        }
    }

    @Override
    public final void onResult(final NetworkEvent networkEvent) {
        // Only CONNECTED maps to OBJECT_ONLINE; every other state, including CONNECTING, sends
        // OBJECT_OFFLINE.
        this.sendOnlineStatus(networkEvent.state == NetworkInfo.State.CONNECTED);
    }

    @Override
    public final void onShow() {
        super.onShow();
        // A unit with pendingRender set creates or reloads its web view when shown.
        if (this.pendingRender) {
            this.loadWebView();
        }
    }

    @Override
    public void setMarkers(Map map) {
        super.setMarkers(map);
        ArrayList<ArrayList<Object>> list = new ArrayList<ArrayList<Object>>();
        Set keySet = map.keySet();
        for (Object key : keySet.toArray()) {
            ArrayList<Object> item = new ArrayList<Object>();
            item.add(key);
            item.add(map.get(key));
            list.add(item);
        }

        Collections.sort(list, new MarkerNameComparator());

        int mode = AppConstants.MODE;
        String typeKey = "ps_type";

        // Entries without a type count as markers.
        ArrayList<Object> markerEntries = new ArrayList<Object>();
        for (ArrayList<Object> marker : list) {
            // Each marker value must be a Map and ps_type a String, or the casts throw.
            String type = (String) ((Map) marker.get(1)).get(typeKey);
            boolean b = type == null || type.equals("marker");

            if (b) {
                markerEntries.add(marker);
            }
        }

        int modeAgain = AppConstants.MODE;
        int entryCount = markerEntries.size();
        // This only presizes the list; for example, 20 entries give 20 + 5 + 2 = 27.
        int capacity = (int) (entryCount + 5L + entryCount / 10);
        ArrayList<Map<Object, Object>> dataList = new ArrayList<Map<Object, Object>>(capacity);
        for (Object marker : markerEntries) {
            // A marker without a data entry adds null to the list.
            dataList.add((Map<Object, Object>)((Map)((ArrayList)marker).get(1)).get("data"));
        }

        markerData = dataList;
    }

    @Override
    public void setOpacity(Number fromFloat) {
        // Sets alpha at once, with no animation track.
        setAlpha(fromFloat.floatValue());
    }

    public void loadWebView() {
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                if (WebWidget.this.webView == null) {
                    // The online status is sent only when a new web view is about to be created.
                    WebWidget.this.sendOnlineStatus(ConnectivityUtil.isConnected());
                    final Context context = WebWidget.this.getContext();
                    final AppWebView appWebView;
                    // Web view construction is serialized on the CreationLock class object.
                    synchronized (CreationLock.class) {
                        appWebView = new AppWebView(context);
                    }
                    WebWidget.this.webView = appWebView;
                    if (WebWidget.this.customUA != null) {
                        final int length = WebWidget.this.customUA.length();
                        if (length > 0) {
                            WebWidget.this.webView.setCustomUA(WebWidget.this.customUA);
                        }
                    }
                    WebWidget.this.webView.setSupportZoom(WebWidget.this.isZoomEnabled);
                    WebWidget.this.webView.setScroll(WebWidget.this.isScrollEnabled);
                    // The callbacks and the JavaScript interface are installed before the loadUrl
                    // below. Pages loaded afterwards can reach the bridge as WebViewAndroidBridge.
                    WebWidget.this.webView.setLoadedCallback(new ScriptBridgeListener(WebWidget.this));
                    WebWidget.this.webView.setWebViewBridgeCallback(new ScriptBridge(WebWidget.this));
                    WebWidget.this.addView(WebWidget.this.webView, new RelativeLayout.LayoutParams(-1, -1));
                    WebWidget.this.webView.addJavascriptInterface(WebWidget.this.webView.getWebViewBridge(), "WebViewAndroidBridge");
                }
                // mainUrl is loaded on every call, even when the web view already existed.
                WebWidget.this.loadUrl(WebWidget.this.mainUrl);
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /**
     * Returns [properties, markerData, resources]. Resource paths and srcsets are rewritten in
     * place in the caller's maps, and properties gains __ps_ keys.
     */
    public final ArrayList buildInitPayload(Map map) {
        Object resources = map.get("resources");
        ArrayList result = new ArrayList();
        if (resources instanceof ArrayList) {
            ArrayList<Map> resourceList = (ArrayList<Map>) resources;
            if (resourceList.size() > 0) {
                for (Map item : resourceList) {
                    // Every resource item needs a string path; a null path throws on endsWith.
                    String path = (String)item.get("path");
                    // Resolve bundled or downloaded resources to local file paths.
                    if (path.endsWith("-extract/")) {
                        // For example, a/b-extract/ becomes a/b.zip. If that asset exists, the
                        // path becomes its file path plus a slash; otherwise it is null.
                        String s = path.replace("-extract/", ".zip");
                        File file = AssetFiles.getFile(s);
                        if (file.exists()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append((file).getPath());
                            sb.append("/");
                            path = sb.toString();
                        } else {
                            path = null;
                        }
                    } else {
                        // Other paths try the asset file first and then the files directory with
                        // the path appended. If neither exists, the path is null.
                        File srcFile = AssetFiles.getFile(path);
                        if ((srcFile).exists()) {
                            path = (srcFile).getPath();
                        } else {
                            File localFile = new File(FileUtils.getFilesDirPath() + path);
                            if (localFile.exists()) {
                                path = (localFile).getPath();
                            } else {
                                path = null;
                            }
                        }
                    }
                    Object swap = item.get("srcsets");
                    if (swap instanceof Map) {
                        Map srcsets = (Map)swap;
                        // A srcset entry is replaced only when its asset exists; the others keep
                        // their given values.
                        for (final Object key: srcsets.keySet().toArray()) {
                            File srcFile = AssetFiles.getFile((String)srcsets.get(key));
                            if ((srcFile).exists()) {
                                srcsets.put(key, (srcFile).getPath());
                            }
                        }
                    }
                    // A null path leaves the item's original path unchanged.
                    if (path != null) {
                        item.put("path", path);
                    }
                }
            }
        }
        Object properties = map.get("properties");
        if (properties instanceof Map) {
            String deviceToken = CookieStore.getString("kPSCGCMDeviceToken");
            if (!(TextUtils.isEmpty(deviceToken))) {
                ((Map)properties).put("__ps_device_token", deviceToken);
            }
            ((Map)properties).put("__ps_id", this.proxyId);
            ((Map)properties).put("__ps_dratazoHostWithScheme", HostConfig.hostWithScheme() + "/");
            ((Map)properties).put("__ps_dratazoDataHostWithScheme", HostConfig.dataHostWithScheme() + "/");
            ((Map)properties).put("__ps_language", (map.get("language")));
        }
        // properties is added even when absent or not a Map, so the first element may be null.
        result.add(properties);
        result.add(this.markerData);
        result.add(resources);
        return result;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public void updateData(Map data, Map prevData) {
        // data is always stored, but __ps_update is sent only when pendingRender and readyToDraw
        // are both set.
        this.data = data;
        if (this.pendingRender && this.readyToDraw) {
            sendEvent(buildInitPayload(data), "__ps_update");
        }
    }

    public void sendEvent(Object arg, String nodeType) {
        // Delivers directly only when a web view exists and pageLoaded is TRUE.
        if (this.webView != null && this.pageLoaded) {
            this.webView.sendEvent(nodeType, arg);
            return;
        }
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(nodeType);
        list.add(arg);
        this.pendingMessages.add(list);
    }

    public void handleMessage(String json) {
        // The JSON is parsed into a map, and its event selects the handling: __ps_updated,
        // __ps_openUrl, synchronize, triggerMarker, or any other name matched against marker ids.
        Map params = (Map)(JsonUtil.parse(HashMap.class, json));
        if (params != null) {
            // A parsed map without an event key makes this equals call throw a
            // NullPointerException.
            if (params.get("event").equals("__ps_updated")) {
                Object argsObj = params.get("args");
                if (argsObj instanceof Map) {
                    Map args = (Map) argsObj;
                    if (args.containsKey("queryable")) {
                        RenderManager manager = this.manager;
                        // The queryable value is serialized as JSON and passed as the single
                        // argument of updateQueryableSchema.
                        String script = "window.core.triggerFunction('" + this.proxyId + "', 'updateQueryableSchema', [" + JsonUtil.toJson(args.get("queryable")) + "])";
                        ((UnitManager) manager).evaluateScript(script, null);
                    }
                }
            } else if (params.get("event").equals("__ps_openUrl")) {
                Object urlOrObj = params.get("args");
                String url = null;
                // The url is taken only from a non-empty list whose first element is a String.
                if ((urlOrObj instanceof ArrayList)
                    && ((ArrayList<?>)urlOrObj).size() > 0
                    && ((ArrayList<?>)urlOrObj).get(0) instanceof String) {
                    url = (String)((ArrayList<?>)urlOrObj).get(0);
                }
                if (url != null) {
                    PSCWebViewActivity.openUrl(url, Boolean.FALSE);
                }
            } else if (params.get("event").equals("synchronize")) {
                Object argsObj = params.get("args");
                if (argsObj instanceof ArrayList) {
                    ArrayList arguments = (ArrayList) argsObj;
                    // args are [value, context, flag], with context defaulting to global and flag
                    // to FALSE. For example, [0.5, 'ctx', true] propagates 0.5 to ctx with the
                    // last argument false.
                    String ctx = "global";
                    Boolean b = Boolean.FALSE;
                    if (arguments.size() > 1 && arguments.get(1) instanceof String) {
                        ctx = (String)arguments.get(1);
                    }
                    if (arguments.size() > 2 && arguments.get(2) instanceof Boolean) {
                        b = (Boolean)arguments.get(2);
                    }
                    // A non-numeric first argument sends nothing.
                    if (arguments.get(0) instanceof Number) {
                        float value = ((Number)arguments.get(0)).floatValue();
                        PropertySynchronizer synchronizer = getSyncable();
                        synchronizer.propagateValue(ctx, value, false, !b);
                    }
                }
            } else if (params.get("event").equals("triggerMarker")) {
                for (Object key : this.markers.keySet()) {
                    String name = (String) key;
                    Map marker = (Map)this.markers.get(name);
                    // The first marker whose id equals args sends a MARKER event with its name.
                    // Backslashes are escaped before quotes, so the name fits a single-quoted
                    // JavaScript string.
                    if (params.get("args").equals(marker.get("id"))) {
                        RenderManager manager = this.manager;
                        String script = EventStringBuilder.build(new StringBuilder("window.core.triggerEvent('"), this.proxyId, "', 'MARKER', ['", name.replace("\\", "\\\\").replace("'", "\\'"), "'])");
                        ((UnitManager) manager).evaluateScript(script, null);
                        return;
                    }
                }
            } else {
                // Any other event name is treated as a marker id. The first matching marker sends
                // its first argument as JSON, or {} when the args list is missing or empty.
                for (Object key : this.markers.keySet()) {
                    String name = (String) key;
                    Map marker = (Map)this.markers.get(name);
                    if (params.get("event").equals(marker.get("id"))) {
                        String argsJson = "{}";
                        Object ga = params.get("args");
                        if (ga instanceof ArrayList) {
                            ArrayList argsList = (ArrayList)ga;
                            if (argsList.size() > 0) {
                                argsJson = JsonUtil.toJsonString(argsList.get(0), null);
                            }
                        }
                        RenderManager manager = this.manager;
                        String script = EventStringBuilder.build(new StringBuilder("window.core.triggerEvent('").append(this.proxyId)
                                .append("', 'MARKER', ['").append(name.replace("\\", "\\\\").replace("'", "\\'")).append("', "), argsJson, "])");
                        ((UnitManager) manager).evaluateScript(script, null);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public final void setPropertyValue(String property, float value, boolean animated) {
        // Marks the synchronizer busy and sends synchronize with [value] for global or [value,
        // property] otherwise, the same layout handleMessage reads.
        PropertySynchronizer synchronizer = getSyncable();
        synchronizer.busy = true;
        ArrayList<Object> args = new ArrayList<Object>();
        args.add(value);
        if (property.equals("global")) {
            sendEvent(args, "synchronize");
        } else {
            args.add(property);
            sendEvent(args, "synchronize");
        }
    }

    public void setCustomUA(String ua) {
        // Always stored for a later loadWebView, but applied now only when non-empty and a web
        // view exists.
        this.customUA = ua;
        if (this.webView != null && ua != null) {
            if ((ua).length() > 0) {
                this.webView.setCustomUA(ua);
            }
        }
    }

    /**
     * Only stored. It affects the next loadUrl.
     */
    public void setIsOnline(Boolean b) {
        this.isOnlineCached = b;
    }

    public void setIsScroll(Boolean b) {
        // Stored for a later loadWebView and applied at once when a web view exists.
        this.isScrollEnabled = b;
        if (this.webView != null) {
            this.webView.setScroll(b);
        }
    }

    public void setIsZoom(Boolean b) {
        this.isZoomEnabled = b;
        if (this.webView != null) {
            this.webView.setSupportZoom(b);
        }
    }

    public void setMainUrl(String mainUrl) {
        // Only a non-null url that differs from the current mainUrl is stored and loaded; setting
        // the same url again does nothing.
        String s = (mainUrl != null && !this.mainUrl.equals(mainUrl))
            ? mainUrl
            : null;
        if (s != null) {
            this.mainUrl = s;
            loadUrl(s);
        }
    }

    @Override
    public void unload() {
        super.unload();
        destroyWebView();
    }

    @Override
    public final void updateProperties(final Map properties) {
        // pendingRender is read before super.updateProperties runs. The web view is loaded only
        // when the widget is ready to draw and was not pending before that call.
        final boolean pendingRender = this.pendingRender;
        super.updateProperties(properties);
        if (this.readyToDraw && !pendingRender) {
            this.loadWebView();
        }
    }
}
