/*
 * Hosts a J2V8 JavaScript runtime on a single-thread scheduled executor and exposes Java
 * callbacks, held in public fields, that the script calls to build and drive native view units.
 * evaluateScript queues script text on that executor. When a ScriptCallback is given, the script's
 * value is wrapped in a call to receivedFromJavascript with a fresh UUID, and
 * receivedFromJavascriptCallback later hands it back through pendingCallbacks. Most callbacks read
 * their arguments from the V8Array, convert them to Java maps and lists with V8Converter, and post
 * view work to the main thread, where inherited methods such as createUnit, moveView, setProperty
 * and runAnimation act on units. transactionCallback runs a whole batch of such commands and then
 * reports completion back to the script. destroy clears the shared collections on the caller's
 * thread and queues the runtime release as a final executor task.
 */
package com.dratazo.sdk.core.ui.manager;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.utils.V8ObjectUtils;
import com.karumi.dexter.Dexter;
import com.dratazo.sdk.core.ui.activity.ClipboardCopyTask;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.activity.webview.PSCWebViewActivity;
import com.dratazo.sdk.external.PSCException;

import app.device.ActivityHelper;
import app.device.DeviceInfo;
import app.device.MainThreadExecutor;
import app.device.V8Converter;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import action.ActionResult;

import app.animation.AnimationController;

import app.network.HostConfig;

import app.crop.ShadowLayout;

import element.Element;

import app.ui.ImageGallerySaver;
import app.ui.PermissionsResultListener;

import reporting.ErrorReporter;

import app.config.AppConfig;

import selection.WorldSelector;

import app.publication.ManagerListener;

import task.TaskChains;

public final class PSCV8Manager extends UnitManager {

    // Java Mirror - Definition
    @SuppressWarnings("unused")
    public static class Console {

        @Keep
        public void log(String message) {
            ErrorReporter.getLogger();
        }

        @Keep
        public void error(String message) {
            ErrorReporter.getLogger();
        }

    }

    /**
     * Maps "full", "long", "medium" or "short" to a FormatStyle. Matching is case-sensitive and
     * any other text gives null. A null result makes the ofLocalized* factories in
     * androidDateFormatCallback throw, and that caller's catch then returns null. A null str throws here.
     */
    public static FormatStyle toFormatStyle(PSCV8Manager pscManager, String str){
        if(str.equals("full")){
            return FormatStyle.FULL;
        }
        else if(str.equals("long")){
            return FormatStyle.LONG;
        }
        else if(str.equals("medium")){
            return FormatStyle.MEDIUM;
        }
        else if(str.equals("short")){
            return FormatStyle.SHORT;
        }
        return null;
    }

    public static String v8Script;

    /**
     * Read and used by evaluateScript, the timers and getPropertyCallback on the executor thread.
     * destroy's queued task releases it and sets it back to null.
     */
    public V8 runtime = null;
    /**
     * Has one worker thread, so the initializer, every evaluateScript body, timer tasks and
     * destroy's release run one at a time in the order they were queued. This keeps all access to
     * the runtime on a single thread.
     */
    public ScheduledExecutorService executor;
    /**
     * Keyed by a random UUID per scripted call. Entries are removed by receivedFromJavascriptCallback, or when
     * the wrapped script throws. It is only touched on the executor thread, so a plain HashMap is
     * enough.
     */
    public HashMap<String, ScriptCallback> pendingCallbacks = new HashMap<>();

    /**
     * The initializer is the first task on the new executor, so any script queued later through
     * evaluateScript runs after it has finished.
     */
    public PSCV8Manager(String folderId, String folderJson, DataSource dataSource) {

        super(folderId, folderJson, dataSource);

        executor = Executors.newSingleThreadScheduledExecutor();
        executor.execute(new V8RuntimeInitializer(this));
    }

    @Override
    public final void evaluateScript(final String script, final ScriptCallback callback) {
        // Read once into a local because destroy clears the field. Once it is null, the script is
        // dropped and the callback is never called.
        Executor currentExecutor = executor;
        if (currentExecutor != null) {
            currentExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Without a callback, the script runs as a statement and its value is
                        // dropped.
                        if (callback == null) {
                            runtime.executeVoidScript(script + ";");
                        }
                        else {
                            // The script is spliced in as an argument, so it must be a single
                            // expression. For example, script f() with id abc runs
                            // receivedFromJavascript("abc", f());. The id is the key that
                            // receivedFromJavascriptCallback later looks up.
                            String id = UUID.randomUUID().toString();
                            pendingCallbacks.put(id, callback);
                            try {
                                runtime.executeVoidScript("receivedFromJavascript(\"" + id + "\", " + script + ");");
                            }
                            catch (Exception ex) {
                                // Removing the entry before calling onError means a script that
                                // threw is reported as an error, and a later result for the same
                                // id finds no entry.
                                pendingCallbacks.remove(id);
                                callback.onError(ex);
                            }
                        }
                    } catch (Exception ex) {
                        ErrorReporter.getLogger();

                        ErrorReporter.getLogger();
                        ex.getMessage();
                    }

                }
            });
        }
    }

    /**
     * Drops the activity and data source first, so script callbacks that are still running see
     * null and skip their UI work. It then empties the flag, open and animation collections and
     * the units, and queues the runtime release last.
     */
    public final void destroy() {
        activity = null;
        dataSource = null;

        // Uses this object's monitor because killAnimateCallback writes booleanFlags from the
        // executor thread, while destroy runs on whatever thread calls it.
        synchronized (this) {
            if (booleanFlags != null) {
                booleanFlags.clear();
                booleanFlags = null;
            }
        }

        if (pendingOpens != null) {
            pendingOpens.clear();
        }

        if (runningAnimations != null) {
            runningAnimations.clear();
            runningAnimations = null;
        }

        try {
            // Each unit is cleared before the map is emptied. An exception from any unit is
            // logged, and it also skips the remaining units and the units.clear() call.
            for (Element u : units.values()) {
                u.clear();
            }

            units.clear();
        } catch (Exception ex) {
            ErrorReporter.getLogger();
        }

        // release(false) frees the runtime without J2V8's report of handles that are still open.
        // The release is queued even while the runtime is still being created, so it runs after
        // the initializer.
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (runtime != null) {
                            runtime.release(false);
                        }
                    } catch (Exception ex) {
                        ErrorReporter.getLogger();
                    }
                    runtime = null;

                    // shutdownNow, called from inside its own task, stops the executor, so tasks
                    // still queued or scheduled behind this one, such as pending timeouts, never
                    // run.
                    executor.shutdownNow();
                    executor = null;
                }
            });
        }
    }


    /**
     * Acts as setTimeout for the script: argument 0 is the function and argument 1 is the delay in
     * milliseconds. A delay that is not a Number becomes 0, so (fn, "100") runs fn with no wait.
     */
    public JavaVoidCallback setTimeoutCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            final V8Function callback = (V8Function) v8Array.get(0);
            final Object delay = v8Array.get(1);
            final Number timeout = delay instanceof Number ? (Number) delay : Integer.valueOf(0);
            // The function runs on the executor thread that owns the runtime, and it is released
            // after its call to free the V8 handle obtained from get(0).
            executor.schedule(new Runnable() {
                public void run() {
                    callback.call(null,null);
                    if (callback != null) {
                        try {
                            callback.release();
                        } catch (Exception ex) {
                            ErrorReporter.getLogger();
                        }
                    }
                }
            }, timeout.longValue(), TimeUnit.MILLISECONDS);
        }
    };

    /**
     * Formats an epoch-millisecond date for a BCP 47 locale tag, using the options dateStyle,
     * timeStyle, timeZone or dateFormat. It returns null when none of these keys is present and
     * also when formatting fails.
     */
    public JavaCallback androidDateFormatCallback = new JavaCallback() {
        @Override
        public Object invoke(V8Object v8Object, V8Array v8Array) {
            Number date = (Number) v8Array.get(0);
            String locale = (String) v8Array.get(1);
            Map<String, Object> options = (Map<String, Object>) V8Converter.convert(v8Array.get(2));
            String result = null;

            try {

                // java.time is available on Android from API 26 (O). Below that level the callback
                // returns null without formatting.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return null;
                }
                ZoneId zoneId = ZoneId.systemDefault();

                if(options.containsKey("timeZone")) {
                    try {
                        // An unknown zone id such as "Mars/Base" throws here, and the system
                        // default zone is kept.
                        zoneId = ZoneId.of((String)options.get("timeZone"));
                    } catch (Exception e) {
                        // Fallback To default timezone
                        e.printStackTrace();
                    }
                }

                // Despite the variable name, the instant is placed in zoneId, which is only UTC if
                // that zone is chosen.
                ZonedDateTime utcDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(date.longValue()), zoneId);
                DateTimeFormatter formatter;

                // Style keys take precedence over dateFormat, checked in this order: both styles,
                // dateStyle alone, timeStyle alone, then dateFormat. With dateStyle "medium" and a
                // dateFormat both present, only the style is used.
                if(options.containsKey("dateStyle") && options.containsKey("timeStyle")) {
                    String dateStyle = (String)options.get("dateStyle");
                    String timeStyle = (String)options.get("timeStyle");

                    formatter = DateTimeFormatter
                            .ofLocalizedDateTime(toFormatStyle(PSCV8Manager.this, dateStyle), toFormatStyle(PSCV8Manager.this, timeStyle))
                            .withLocale(Locale.forLanguageTag(locale));
                    result = utcDate.format(formatter);
                }
                else if(options.containsKey("dateStyle")) {
                    String dateStyle = (String)options.get("dateStyle");

                    formatter = DateTimeFormatter
                            .ofLocalizedDate(toFormatStyle(PSCV8Manager.this, dateStyle))
                            .withLocale(Locale.forLanguageTag(locale));
                    result = utcDate.format(formatter);
                }
                else if(options.containsKey("timeStyle")) {
                    String timeStyle = (String)options.get("timeStyle");

                    formatter = DateTimeFormatter
                            .ofLocalizedTime(toFormatStyle(PSCV8Manager.this, timeStyle))
                            .withLocale(Locale.forLanguageTag(locale));
                    result = utcDate.format(formatter);
                }
                else if(options.containsKey("dateFormat")) {
                    // dateFormat is a DateTimeFormatter pattern such as yyyy-MM-dd. An invalid
                    // pattern throws, the catch below prints it, and null is returned.
                    String dateFormat = (String)options.get("dateFormat");

                    formatter = DateTimeFormatter
                            .ofPattern(dateFormat)
                            .withLocale(Locale.forLanguageTag(locale));
                    result = utcDate.format(formatter);
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }

            return result;
        }
    };


    /**
     * Delivers a script result to the ScriptCallback stored under the id in argument 0. Only
     * object values reach onResult as a V8Object; numbers, strings or undefined arrive as null.
     * After a normal delivery the entry is removed, so a repeated or unknown id is ignored.
     */
    public JavaVoidCallback receivedFromJavascriptCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            String id = (String) v8Array.get(0);
            Object result = v8Array.get(1);
            ScriptCallback callback = pendingCallbacks.get(id);
            if (callback != null) {
                if (result instanceof V8Object) {
                    callback.onResult((V8Object) result);
                }
                else{
                    callback.onResult(null);
                }

                pendingCallbacks.remove(id);
            }
        }
    };

    public JavaVoidCallback windowLoadedCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            // The bar sizes are subtracted only when systemUiVisibility equals 2. Any other value
            // keeps the full screen size computed below.
            int systemUi = systemUiVisibility;
            boolean isPortrait = PSCV8Manager.this.isPortrait;

            // In portrait x is the smaller and y the larger of the two DeviceInfo values; in
            // landscape they are swapped. With 1080 and 2340, portrait gives (1080, 2340) and
            // landscape gives (2340, 1080).
            Point policyAppSize = isPortrait ? new Point(Math.min(DeviceInfo.screenOrientation, DeviceInfo.deviceClass),
                    Math.max(DeviceInfo.screenOrientation, DeviceInfo.deviceClass))
                    : new Point(Math.max(DeviceInfo.screenOrientation, DeviceInfo.deviceClass),
                    Math.min(DeviceInfo.screenOrientation, DeviceInfo.deviceClass));

            // Landscape example with a status bar of 60 and navigationBarSize of 120: (2340, 1080)
            // becomes (2220, 1020).
            if (systemUi == 2) {
                int statusHeight = DeviceInfo.statusBarHeight;

                if (isPortrait) {
                    // Portrait takes the bottom amount from DeviceInfo.memoryThreshold and
                    // subtracts it from the height. Landscape instead takes navigationBarSize and
                    // subtracts it from the width.
                    int bottomPadding = DeviceInfo.memoryThreshold;
                    policyAppSize.y -= statusHeight + bottomPadding;
                }
                else {
                    int bottomPadding = DeviceInfo.navigationBarSize;
                    policyAppSize.x -= bottomPadding;
                    policyAppSize.y -= statusHeight;
                }
            }
            // Builds window.main('platform', 'version', 'host', 'folderId', width, height). For
            // example, a portrait size of 1080 by 2340 ends the call with , 1080, 2340).
            String code = "window.main('" + HostConfig.getPlatform() + "', '" + HostConfig.getVersion() + "', '";

            // The host is resolved once from the stored configuration, falling back to the default one
            if (HostConfig.mainHost == null) {
                String host = AppConfig.getString("psc_popeye_host");
                if (host != null) {
                    HostConfig.mainHost = host;
                }
                else {
                    HostConfig.mainHost = "https://host.publisher.example";
                }
            }
            code += HostConfig.mainHost + "', '" + folderId + "', " + policyAppSize.x + ", " + policyAppSize.y + ")";

            // Passing a callback sends the value of window.main back through
            // receivedFromJavascript to V8InstantiateCallback.
            evaluateScript(code, new V8InstantiateCallback(PSCV8Manager.this));
        }
    };

    /**
     * Returns the folderJson text unchanged to the script as a string.
     */
    public JavaCallback getRawDataCallback = new JavaCallback() {
        @Override
        public Object invoke(V8Object v8Object, V8Array v8Array) {

            return folderJson;
        }
    };

    /**
     * Runs the batch in argument 0, where each entry is a map with functionName and args. It then
     * reports the batch to the script under the id in argument 1, either directly through
     * window.core.transactionCompleted or through TransactionCompletedCallback.
     */
    public JavaVoidCallback transactionCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {

            V8Array commands = (V8Array) v8Array.get(0);

            final String callbackId = (String) v8Array.get(1);

            List commandList = null;
            try {
                commandList = V8ObjectUtils.toList(commands, V8Converter.typeAdapter);
            }
            finally {
                // Closing in finally frees the V8 array's handle even if conversion throws. Only
                // the converted Java lists and maps cross over to the main thread.
                commands.close();
            }

            if (commandList != null) {

                final List commandListCopy = commandList;

                // Commands run in list order on the main thread because they change views, and the
                // task holds no V8 handles.
                MainThreadExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        List<Map<String, Object>> commandList = (List<Map<String, Object>>) commandListCopy;
                        ArrayList<ActionResult> result = new ArrayList<ActionResult>();
                        // An unknown functionName matches no branch and is skipped; a missing
                        // functionName throws at equals.
                        for (Map<String, Object> command : commandList) {
                            String functionName = (String) command.get("functionName");

                            ArrayList<Object> args = (ArrayList<Object>) command.get("args");
                            ActionResult res = null;
                            // createProxy is the only command that yields an ActionResult. Every
                            // other command acts immediately and adds nothing to result.
                            if (functionName.equals("createProxy")) {
                                res = createUnit((String) args.get(0),
                                        (Map<String, Object>) args.get(1));
                            }
                            else if (functionName.equals("updateProxyData")) {
                                String unitId = (String) args.get(0);
                                Map<String, Object> data = (Map<String, Object>) args.get(1);
                                Map<String, Object> options = (Map<String, Object>) args.get(2);

                                Element unit = getUnit(unitId);
                                if (unit != null) {
                                    unit.updateData(data, options);
                                }
                            }
                            else if (functionName.equals("addProxy")) {
                                moveView((String) args.get(0),
                                        (String) args.get(1),
                                        (Number) args.get(2));
                            }
                            else if (functionName.equals("removeProxy")) {
                                String unitId1 = (String) args.get(0);
                                String unitId2 = (String) args.get(1);

                                // The cast runs before the null and type checks, so unitId1 must
                                // either name a ShadowLayout or match no unit.
                                ShadowLayout element1 = (ShadowLayout) getUnit(unitId1);
                                Element element2 = getUnit(unitId2);

                                if ((element1 != null) && (element2 != null) && (element2 instanceof ShadowLayout)) {
                                    element1.removeChildView((ShadowLayout) element2);
                                }
                            }
                            else if (functionName.equals("load")) {
                                String unitId = (String) args.get(0);
                                Map<String, Object> data = (Map<String, Object>) args.get(1);

                                Element unit = getUnit(unitId);

                                if (unit != null) {
                                    unit.load(data);
                                }
                            }
                            else if (functionName.equals("unload")) {
                                String unitId = (String) args.get(0);
                                Map<String, Object> data = (Map<String, Object>) args.get(1);

                                Element unit = getUnit(unitId);

                                if (unit != null) {
                                    unit.unload();
                                }
                            }
                            else if (functionName.equals("clear")) {
                                String unitId = (String) args.get(0);
                                removeViewAsync(unitId);
                            }
                            else if (functionName.equals("callMethod")) {
                                String unitId = (String) args.get(0);
                                String methodName = (String) args.get(1);
                                ArrayList<Object> arguments = (ArrayList<Object>) args.get(2);

                                invokeMethod(unitId, methodName, arguments);
                            }
                            else if (functionName.equals("setProperty")) {
                                String unitId = (String) args.get(0);
                                String propName = (String) args.get(1);
                                Object value = args.get(2);

                                setProperty(unitId, propName, value);
                            }
                            else if (functionName.equals("getProperty")) {
                                String unitId = (String) args.get(0);
                                String propName = (String) args.get(1);

                                getProperty(unitId, propName);
                            }
                            else if (functionName.equals("addEventListener")) {
                                String unitId = (String) args.get(0);
                                String eventName = (String) args.get(1);

                                Element unit = getUnit(unitId);
                                if (unit != null) {
                                    unit.addEventListener(eventName, new TriggerEventCallback(PSCV8Manager.this, unitId, eventName));
                                }
                            }
                            else if (functionName.equals("removeEventListener")) {
                                String unitId = (String) args.get(0);
                                String eventName = (String) args.get(1);

                                Element unit = getUnit(unitId);
                                if (unit != null) {
                                    unit.removeEventListener(eventName);
                                }
                            }
                            else if (functionName.equals("animateAll")) {
                                String animationId = (String) args.get(0);

                                ArrayList<Map<String, Object>> animations = (ArrayList<Map<String, Object>>) args.get(1);
                                Number duration = (Number) args.get(2);
                                Map<String, Object> options = (Map<String, Object>) args.get(3);

                                MainThreadExecutor.post(new AnimateAllRunnable(PSCV8Manager.this, animations, duration, options, animationId));
                            }
                            else if (functionName.equals("animate")) {
                                throw new RuntimeException("PSCManager: animate not implemented");
                            }

                            if (res != null) {
                                result.add(res);
                            }
                        }

                        // If no createProxy ran, completion is queued at once. Otherwise
                        // TaskChains.whenAll waits for every created unit's ActionResult; a batch
                        // with two createProxy commands and one setProperty waits on two results.
                        if (result.isEmpty()) {
                            evaluateScript("window.core.transactionCompleted('" + callbackId + "')", null);
                        }
                        else {
                            new TaskChains();

                            ActionResult r[] = new ActionResult[result.size()];
                            for (int i = 0; i < r.length; i++) {
                                r[i] = result.get(i);
                            }
                            TaskChains.whenAll(r).then(new TransactionCompletedCallback(PSCV8Manager.this, callbackId));

                        }
                    }
                });
            }

        }
    };

    /**
     * Asks the script to initialize the core. Because this is queued on the single executor, it
     * runs only after the script that triggered this callback returns.
     */
    public JavaVoidCallback coreInstantiatedCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            evaluateScript("window.core.initialize()", null);
        }
    };

    /**
     * Stores the converted session data on the data source, which must be a ManagerListener or the
     * cast throws. Null data is stored as well.
     */
    public JavaVoidCallback coreInitializedCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            Map<String, Object> data = (Map<String, Object>) V8Converter.convert(v8Array.get(0));

            ManagerListener dataSource = (ManagerListener) PSCV8Manager.this.dataSource;
            dataSource.session.data = data;

            // Non-null data signals onReady, and null data signals onError with an Unknown
            // PSCException. Without a registered callback, neither is signalled.
            if (data != null) {
                if (dataSource.callback != null) {
                    dataSource.callback.onReady();
                }
            }
            else {
                if (dataSource.callback != null) {
                    dataSource.callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
                }
            }
        }
    };

    public ReleaseCallback resourceUrlsRetrievedCallback = new ReleaseCallback();

    public JavaVoidCallback worldCreatedCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            String message = (String) v8Array.get(0);
        }
    };

    public ExitCallback worldClearedCallback = new ExitCallback();


    public JavaVoidCallback killAnimateCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            // The flag named by argument 0 is set to true. Once destroy has nulled booleanFlags,
            // the call changes nothing.
            String flag = (String) v8Array.get(0);

            ErrorReporter.getLogger();

            // Only true is ever stored here. Flags are removed only when destroy clears the whole
            // map.
            synchronized (PSCV8Manager.this) {
                if (booleanFlags != null) {
                    booleanFlags.put(flag, true);
                }
            }
        }
    };

    public JavaVoidCallback goToViewCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            // This local folderId is the script's argument and shadows the manager's own folderId
            // field.
            String folderId = (String) v8Array.get(0);

            if (activity != null) {
                activity.scrollToWorld(folderId);
            }
        }
    };

    /**
     * If the activity can prepare the URL as a shareable file, that file's content URI is opened
     * instead of the raw URL. Without an activity, or when preparation gives null, the URL is
     * opened as given, and isDocument is passed on.
     */
    public JavaVoidCallback openUrlCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            String url = (String) v8Array.get(0);
            Boolean isDocument = (Boolean) v8Array.get(1);

            if (url != null) {
                PSCProjectFolderActivity.SharedFileInfo info = activity != null ? activity.prepareShareFile(url) : null;
                PSCWebViewActivity.openUrl(info != null ? info.uri.toString() : url, isDocument);
            }
        }
    };

    public JavaCallback getCurrentWorldIndexCallback = new JavaCallback() {
        @Override
        public Object invoke(V8Object v8Object, V8Array v8Array) {
            // Returns 0 when there is no activity or project view. A project view that is not a
            // WorldSelector makes the cast throw.
            int position = 0;
            if (activity != null) {
                if (activity.projectView != null) {
                    ViewGroup projectView = activity.projectView;
                    position = ((WorldSelector) projectView).getCurrentPosition();
                }
            }

            return position;
        }
    };

    /**
     * Sends changeLanguage and then LANGUAGE_CHANGED events with the locale, all through the
     * session's manager. With viewFolderIds [a] and worldIds {a: [w1, w2]}, that is one
     * changeLanguage call and four triggerEvent calls: w1, w2, backId and masterId.
     */
    public JavaVoidCallback changeLanguageCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            String locale = (String) v8Array.get(0);

            if (activity != null) {
                activity.projectSession.manager.evaluateScript("window.core.changeLanguage('" + locale + "');", null);
                ArrayList<Object> viewFolderIds = (ArrayList<Object>) activity.projectSession.data.get("viewFolderIds");
                Map<Object, ArrayList<Object>> worldIds = (Map<Object, ArrayList<Object>>) activity.projectSession.data.get("worldIds");

                // A folder with no entry in worldIds is skipped. If either collection is missing,
                // only backId and masterId are notified.
                if ((viewFolderIds != null) && (worldIds != null)) {
                    for (int i = 0; i < viewFolderIds.size(); i++) {
                        ArrayList<Object> worldIdsForFolder = worldIds.get(viewFolderIds.get(i));
                        if (worldIdsForFolder != null) {
                            for (Object id : worldIdsForFolder) {
                                activity.projectSession.manager.evaluateScript("window.core.triggerEvent('" + id + "', 'LANGUAGE_CHANGED', ['" + locale + "'])", null);
                            }
                        }
                    }
                }

                activity.projectSession.manager.evaluateScript("window.core.triggerEvent('" + activity.projectSession.data.get("backId") + "', 'LANGUAGE_CHANGED', ['" + locale + "'])", null);
                activity.projectSession.manager.evaluateScript("window.core.triggerEvent('" + activity.projectSession.data.get("masterId") + "', 'LANGUAGE_CHANGED', ['" + locale + "'])", null);
            }
        }
    };

    /**
     * Builds an ACTION_SEND chooser. A path that prepareShareFile accepts is sent as a stream with
     * its MIME type, any other path as plain text, and the title becomes the subject. With only a
     * title, the title is sent as text; with neither, nothing is shown.
     */
    public JavaVoidCallback shareCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            final String title = (String) v8Array.get(0);
            final String path = (String) v8Array.get(1);

            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    // activity is checked inside the posted task, so if destroy clears it before
                    // the task runs, no intent is started.
                    if (activity != null) {
                        Intent i = null;

                        i = new Intent();
                        i.setAction(Intent.ACTION_SEND);

                        if (path != null) {
                            PSCProjectFolderActivity.SharedFileInfo info = activity.prepareShareFile(path);
                            if (info != null) {
                                i.putExtra(Intent.EXTRA_STREAM, info.uri);
                                i.setType(info.mimeType);
                            }
                            else {
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, path);
                            }
                            if (title != null) {
                                i.putExtra(Intent.EXTRA_SUBJECT, title);
                            }
                        }
                        else if (title != null) {
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else {
                            i = null;
                        }

                        if (i != null) {
                            activity.startActivity(Intent.createChooser(i, null));
                        }
                    }
                }
            });
        }
    };

    public JavaVoidCallback copyCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            final String url = (String) v8Array.get(0);

            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    // The text is handed to ClipboardCopyTask on the main thread. The call is
                    // ignored for a null url or once activity is gone.
                    if ((activity != null) && (url != null)) {
                        MainThreadExecutor.runOnMainThread(new ClipboardCopyTask(activity, url));
                    }
                }
            });
        }
    };

    public JavaVoidCallback saveCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            final String path = (String) v8Array.get(0);
            final String fileName = (String) v8Array.get(1);

            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    if ((activity != null) && (fileName != null)) {
                        ImageGallerySaver task = new ImageGallerySaver(activity, fileName, path);

                        int sdkVersion = Build.VERSION.SDK_INT;
                        // From API 33 (TIRAMISU) the saver runs directly. Earlier levels first
                        // request WRITE_EXTERNAL_STORAGE through Dexter, using
                        // ActivityHelper.getProjectActivity() rather than this manager's activity,
                        // and PermissionsResultListener receives the task.
                        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                            MainThreadExecutor.runOnMainThread(task);
                        }
                        else {
                            Dexter.withActivity(ActivityHelper.getProjectActivity())
                                    .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withListener(new PermissionsResultListener(task))
                                    .onSameThread()
                                    .check();
                        }
                    }
                }
            });
        }
    };

    /**
     * The callbacks from here on mirror the command branches of transactionCallback, one call at a
     * time and without completion reporting. Those that change views post to the main looper,
     * while the load, unload, clear, getProperty and event-listener callbacks run on the executor
     * thread that invoked them.
     */
    public JavaVoidCallback createProxyCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            final String unitId = (String) v8Array.get(0);
            // Arguments are converted to Java values before posting, so the main-thread task holds
            // no V8 handles.
            final Map<String, Object> props = (Map<String, Object>) V8Converter.convert(v8Array.get(1));

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    createUnit(unitId, props);
                }
            });
        }
    };

    public JavaVoidCallback updateProxyDataCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            final String unitId = (String) v8Array.get(0);
            final Map<String, Object> data = (Map<String, Object>) V8Converter.convert(v8Array.get(1));
            final Map<String, Object> options = (Map<String, Object>) V8Converter.convert(v8Array.get(2));

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Element unit = getUnit(unitId);
                    if (unit != null) {
                        unit.updateData(data, options);
                    }
                }
            });
        }
    };

    public JavaVoidCallback addProxyCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            final String unitId1 = (String) v8Array.get(0);
            final String unitId2 = (String) v8Array.get(1);
            final Number index = (Number) v8Array.get(2);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    moveView(unitId1, unitId2, index);
                }
            });
        }
    };

    public JavaVoidCallback removeProxyCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            final String unitId1 = (String) v8Array.get(0);
            final String unitId2 = (String) v8Array.get(1);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ShadowLayout element1 = (ShadowLayout) getUnit(unitId1);
                    Element element2 = getUnit(unitId2);

                    if ((element1 != null) && (element2 != null) && (element2 instanceof ShadowLayout)) {
                        element1.removeChildView((ShadowLayout) element2);
                    }
                }
            });
        }
    };

    public JavaVoidCallback loadCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            String unitId = (String) v8Array.get(0);
            Map<String, Object> data = (Map<String, Object>) V8Converter.convert(v8Array.get(1));

            Element unit = getUnit(unitId);

            if (unit != null) {
                unit.load(data);
            }
        }
    };

    public JavaVoidCallback unloadCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            String unitId = (String) v8Array.get(0);
            Map<String, Object> data = (Map<String, Object>) V8Converter.convert(v8Array.get(1));

            Element unit = getUnit(unitId);

            if (unit != null) {
                unit.unload();
            }
        }
    };

    public JavaVoidCallback clearCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            String unitId = (String) v8Array.get(0);

            removeViewAsync(unitId);
        }
    };

    public JavaVoidCallback callMethodCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            final String unitId = (String) v8Array.get(0);
            final String methodName = (String) v8Array.get(1);
            final ArrayList<Object> args = (ArrayList<Object>) V8Converter.convert(v8Array.get(2));

            // If args converts to null, the method call is skipped.
            if (args != null) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        invokeMethod(unitId, methodName, args);
                    }
                });
            }
        }
    };

    public JavaVoidCallback setPropertyCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            final String unitId = (String) v8Array.get(0);
            final String propName = (String) v8Array.get(1);
            final Object value = V8Converter.convert(v8Array.get(2));

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setProperty(unitId, propName, value);
                }
            });
        }
    };

    /**
     * Reads the property synchronously on the executor thread. Maps and lists are turned into V8
     * objects or arrays in this runtime, and other values, including null, are returned as they
     * are.
     */
    public JavaCallback getPropertyCallback = new JavaCallback() {
        @Override
        public Object invoke(V8Object v8Object, V8Array v8Array) {
            String unitId = (String) v8Array.get(0);
            String propName = (String) v8Array.get(1);

            Object ret = getProperty(unitId, propName);

            Object r = null;
            if (ret != null) {
                if (ret instanceof Map) {
                    r = V8ObjectUtils.toV8Object(runtime, (Map<String,Object>) ret);
                }
                else if (ret instanceof List) {
                    r = V8ObjectUtils.toV8Array(runtime, (List<Object>) ret);
                }
                else {
                    r = ret;
                }
            }

            return r;
        }
    };

    public JavaVoidCallback addEventListenerCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            String unitId = (String) v8Array.get(0);
            String eventName = (String) v8Array.get(1);

            Element unit = getUnit(unitId);
            if (unit != null) {
                // Each listener is a TriggerEventCallback bound to this unit id and event name.
                unit.addEventListener(eventName, new TriggerEventCallback(PSCV8Manager.this, unitId, eventName));
            }
        }
    };

    public JavaVoidCallback removeEventListenerCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            String unitId = (String) v8Array.get(0);
            String eventName = (String) v8Array.get(1);

            Element unit = getUnit(unitId);
            if (unit != null) {
                unit.removeEventListener(eventName);
            }
        }
    };


    public JavaVoidCallback animateAllCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            // The argument order is animation id, list of animation maps, duration, options. If
            // the converted list is null, nothing is posted.
            String animationId = (String) v8Array.get(0);
            Number duration = (Number) v8Array.get(2);

            ArrayList<Map<String, Object>> animations = (ArrayList<Map<String, Object>>) V8Converter.convert(v8Array.get(1));
            Map<String, Object> options = (Map<String, Object>) V8Converter.convert(v8Array.get(3));

            if (animations != null) {
                MainThreadExecutor.post(new AnimateAllRunnable(PSCV8Manager.this, animations, duration, options, animationId));
            }
        }
    };

    public JavaVoidCallback animateCallback = new JavaVoidCallback() {
        @Override
        public void invoke(V8Object v8Object, V8Array v8Array) {
            // Here options are at index 2 and duration at index 3, the reverse of animateAll's
            // order for those two arguments.
            String unitId = (String) v8Array.get(0);
            String animationName = (String) v8Array.get(1);
            Number duration = (Number) v8Array.get(3);

            Map<String, ArrayList<Map>> options = (Map<String, ArrayList<Map>>) V8Converter.convert(v8Array.get(2));

            if (options != null) {
                // runAnimation runs on the executor thread. The controller it returns is then
                // driven on the main looper by RenderCompletionRunnable.
                final AnimationController unit = runAnimation(unitId, animationName, options, duration, null);
                new Handler(Looper.getMainLooper()).post(new RenderCompletionRunnable(unit));
            }
        }
    };
}
