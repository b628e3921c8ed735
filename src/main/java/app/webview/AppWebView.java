/*
 * Sets up an Android WebView that hosts a page and exchanges messages with it through a JavaScript
 * bridge. Outgoing events are turned into JSON maps and posted to the view held by the bridge
 * callback's widget. Incoming page messages arrive on JsBridge.send and are passed on only after
 * the widget has been flagged as loaded. The nested web client sets that flag, sends the initial
 * payload, the language and any queued events, and hands links to other apps when an intent
 * resolves. The chrome client handles full-screen custom views, permission and geolocation
 * prompts, and the file chooser, which it routes through a Dexter permission check into
 * FileChooserPermissionListener.
 */
package app.webview;

import app.core.EventStringBuilder;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.karumi.dexter.Dexter;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

import app.device.ActivityHelper;
import app.device.JsonUtil;

import app.crop.JsMessageTask;
import app.crop.ScriptBridge;
import app.crop.ScriptBridgeListener;
import app.crop.WebWidget;

import app.bridge.CreationLock;
import app.bridge.WebBridgeHost;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class AppWebView extends WebView implements WebBridgeHost {
    /**
     * Created only in the constructor; sendEvent sends nothing while this or bridgeCallback is
     * null.
     */
    public app.webview.AppWebView.JsBridge bridge = null;
    /**
     * sendEvent and JsBridge.send cast this to ScriptBridge, so storing any other implementation
     * makes those calls throw ClassCastException.
     */
    public CreationLock.BridgeCallback bridgeCallback = null;
    public String cameraImagePath;
    public ValueCallback<Uri[]> fileCallback;
    /**
     * Read by overScrollBy: false skips the framework call and returns false, so no over-scroll is
     * applied.
     */
    public Boolean scrollEnabled = Boolean.TRUE;

    public final void sendEvent(String name, Object data) {
        if (bridge != null && bridgeCallback != null) {
            ScriptBridge callback = (ScriptBridge) bridgeCallback;
            // The message is a two-entry map, e.g. event resize with args 300; posting a
            // JsMessageTask to the widget's view runs the delivery on that view's UI thread.
            HashMap<String, Object> map = new HashMap<>();
            map.put("event", name);
            map.put("args", data);
            String json = JsonUtil.toJson(map, null);
            if (json != null) {
                WebWidget webWidget = callback.widget;
                if (webWidget.webView != null) {
                    webWidget.webView.post(new JsMessageTask(callback, json));
                }
            }
        }
    }

    /**
     * After this call sendEvent stays silent for good, since bridge is only created in the
     * constructor, while JsBridge.send resumes once setWebViewBridgeCallback sets a callback
     * again.
     */
    public final void detachBridge() {
        bridge = null;
        bridgeCallback = null;
    }

    @Override
    public Object getWebViewBridge() {
        return bridge;
    }

    public void setCustomUA(String customUA) {
        getSettings().setUserAgentString(customUA);
    }

    public void setSupportZoom(boolean enabled) {
        WebSettings settings = getSettings();
        settings.setSupportZoom(enabled);
        settings.setBuiltInZoomControls(enabled);
    }

    /**
     * Replaces the whole web client, so load handling and link interception take effect only after
     * this call.
     */
    public void setLoadedCallback(CreationLock.LoadedCallback callback) {
        setWebViewClient(new app.webview.AppWebView.WebViewClient(callback));
    }

    public void setWebViewBridgeCallback(CreationLock.BridgeCallback callback) {
        bridgeCallback = callback;
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
    }
    public void setScroll(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        return scrollEnabled && super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    /**
     * The prefix is built by EventStringBuilder.join from JPEG_, the time formatted as
     * yyyyMMdd_HHmmss, and an underscore; createTempFile then adds a unique part and the .jpg
     * suffix.
     */
    public static File createImageFile(PSCProjectFolderActivity activity) throws IOException {
        String imageFileName = EventStringBuilder.join(
                new StringBuilder("JPEG_"),
                new SimpleDateFormat(
                        "yyyyMMdd_HHmmss"
                ).format(
                        new Date()),
                "_");
        File storageDir = activity.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists())
            storageDir.mkdirs();
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Keeps what is needed to undo a full-screen custom view: the view, its callback, and the
     * window's earlier UI visibility and orientation.
     */
    public final class ChromeClient extends WebChromeClient {
        public int originalOrientation;
        public int originalUiVisibility;
        public CustomViewCallback customViewCallback;
        public View customView;

        // Lets the permission listener reach the enclosing web view
        AppWebView getWebView() {
            return AppWebView.this;
        }

        public void onShowCustomView(View view, CustomViewCallback callback) {
            Activity activity = ActivityHelper.getCurrentActivity();

            // A second show request while a view is already showing hides the current view and
            // does not show the new one.
            if (customView != null) {
                onHideCustomView();
                return;
            }

            customView = view;
            // The UI flags and orientation are saved before the view is added, so onHideCustomView
            // can restore them.
            originalUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            originalOrientation = activity.getRequestedOrientation();
            customViewCallback = callback;
            ((FrameLayout) activity.getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(-1, -1));
            activity.getWindow().getDecorView().setSystemUiVisibility(3846);
        }

        /**
         * Expects a prior onShowCustomView, since it calls customViewCallback; clearing customView
         * and the callback lets a later show start fresh.
         */
        public void onHideCustomView() {
            Activity activity = ActivityHelper.getCurrentActivity();

            ((FrameLayout) activity.getWindow().getDecorView()).removeView(customView);
            customView = null;
            activity.getWindow().getDecorView().setSystemUiVisibility(originalUiVisibility);
            activity.setRequestedOrientation(originalOrientation);
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        /**
         * Shows the origin and the requested resources joined by commas; OK grants all of them,
         * while Cancel or dismissing the dialog denies, so the request is answered in each of
         * these cases.
         */
        public void onPermissionRequest(final PermissionRequest request) {
            Activity activity = ActivityHelper.getCurrentActivity();
            new AlertDialog.Builder(activity)
                    .setMessage(request.getOrigin() + "\n" + android.text.TextUtils.join(", ", request.getResources()))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            request.grant(request.getResources());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            request.deny();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            request.deny();
                        }
                    })
                    .show();
        }

        /**
         * Below API 23 location is granted at once. From 23 on, a held permission grants it. When
         * no rationale should be shown, the prompt is queued on the project activity and the
         * system prompt is requested under code 1; otherwise the origin is refused without being
         * remembered.
         */
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            Activity activity = ActivityHelper.getCurrentActivity();
            if (Build.VERSION.SDK_INT >= 23) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (activity instanceof PSCProjectFolderActivity) {
                            HashMap<String, Object> args = new HashMap<String, Object>();
                            args.put("origin", origin);
                            args.put("callback", callback);
                            PSCProjectFolderActivity projectActivity = (PSCProjectFolderActivity) activity;
                            // Saved under request code 1, the same code passed to
                            // requestPermissions below; the list is created on the first prompt,
                            // and later prompts append to it.
                            ArrayList<HashMap<String, Object>> requests = projectActivity.permissionRequests.get(1);
                            if (requests == null) {
                                requests = new ArrayList<>();
                                projectActivity.permissionRequests.put(1, requests);
                            }
                            requests.add(args);
                        }

                        androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    } else {
                        callback.invoke(origin, false, false);
                    }
                }
            } else callback.invoke(origin, true, false);
        }

        /**
         * Asks for the camera permission, plus write storage below API 33, through Dexter on the
         * current thread; the listener answers filePathCallback, and returning true tells WebView
         * this client owns the callback.
         */
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.CAMERA);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            Dexter.withActivity(ActivityHelper.getProjectActivity())
                    .withPermissions(
                            permissions
                    ).withListener(new FileChooserPermissionListener(this, filePathCallback))
                    .onSameThread()
                    .check();
            return true;
        }
    }


    private class WebViewClient extends android.webkit.WebViewClient {
        private CreationLock.LoadedCallback loadedCallback;

        public WebViewClient(CreationLock.LoadedCallback callback) {
            loadedCallback = callback;
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (loadedCallback != null) {
                // Pass the initial parameters, the language and the queued events to the page
                WebWidget widget = ((ScriptBridgeListener) loadedCallback).widget;
                // This flag gates JsBridge.send, so page messages arriving before this point are
                // dropped.
                widget.pageLoaded = Boolean.TRUE;
                // widget.sendEvent takes the payload first and the event name second, the reverse
                // of AppWebView.sendEvent; initialize goes first, then the language, then queued
                // events.
                widget.sendEvent(widget.buildInitPayload(widget.data), "__ps_initialize");
                HashMap<String, Object> language = new HashMap<>();
                language.put("language", widget.data.get("language"));
                widget.sendEvent(language, "__ps_language");
                if (widget.webView != null) {
                    // Each queued entry is a list holding the event name at index 0 and its data
                    // at index 1.
                    for (ArrayList event : widget.pendingMessages) {
                        widget.webView.sendEvent((String) event.get(0), event.get(1));
                    }
                    // Sent once: a reload must not replay them.
                    widget.pendingMessages.clear();
                }
            }
        }

        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl());
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldOverrideUrlLoading(view, Uri.parse(url));
        }

        /**
         * Returns true only when CreationLock.resolveIntent gives an intent and the project
         * activity starts it; otherwise, including when starting throws, false lets the WebView
         * load the URL itself.
         */
        public boolean shouldOverrideUrlLoading(WebView view, Uri uri) {
            Intent intent = null;
            if (uri != null) {
                intent = CreationLock.resolveIntent(view, uri.toString());
            }
            if (intent != null) {
                try {
                    ActivityHelper.getProjectActivity().startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    public final class JsBridge {
        @JavascriptInterface
        public void send(String data) {
            if (AppWebView.this.bridgeCallback != null) {
                ScriptBridge callback = (ScriptBridge) AppWebView.this.bridgeCallback;
                // Page messages are handled once the page has loaded.
                if (callback.widget.pageLoaded) {
                    callback.widget.handleMessage(data);
                }
            }
        }
    }

    /**
     * Prepares the view for an embedded page: no scrollbars or over-scroll; JavaScript, DOM
     * storage and databases on; file and content access allowed, but file URLs are barred from
     * reaching other files or origins; geolocation and popup windows allowed; media plays without
     * a gesture; third-party cookies accepted.
     */
    public AppWebView(Context context) {
        super(context);
        // resumeTimers acts on every WebView in the process, so creating this view restarts timers
        // paused elsewhere.
        resumeTimers();
        setBackgroundColor(0);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings settings = getSettings();
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setGeolocationEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        setWebChromeClient(new ChromeClient());
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);

        bridge = new JsBridge();
    }
}
