/*
 * Builds the JavaScript environment for a PSCV8Manager. run() creates a V8 runtime whose global
 * object can also be reached as "window" and stores it in manager.runtime. It then exposes a
 * console object and the manager's callback objects as global functions. Last, it executes the
 * js/v8.js asset. The script text is kept in the static PSCV8Manager.v8Script and is read from the
 * assets only while that copy is null, so later runtimes reuse it.
 */
package com.dratazo.sdk.core.ui.manager;

import com.amazonaws.util.IOUtils;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;

import reporting.ErrorReporter;

import app.context.AppContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Creates the V8 runtime of the given manager, registers the Java callbacks
 * exposed to the JavaScript side and runs the bundled "js/v8.js" script.
 */
public final class V8RuntimeInitializer implements Runnable {

    public final PSCV8Manager manager;

    public V8RuntimeInitializer(PSCV8Manager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        PSCV8Manager.Console console;
        V8Object v8Console;
        // J2V8 binds a runtime to the thread that creates it, so run() belongs on the thread that
        // later uses manager.runtime. The "window" alias lets script code reach the global object
        // under that name. Each call replaces any runtime the manager already holds.
        manager.runtime = V8.createV8Runtime("window");

        // Exposed as a global number, fixed at 1 whatever the device's real density is.
        manager.runtime.add("devicePixelRatio", 1);

        console = new PSCV8Manager.Console();
        v8Console = new V8Object(manager.runtime);
        manager.runtime.add("console", v8Console);
        // Each console method takes one String argument from JavaScript and is routed to the
        // method of the same name on the Console instance.
        v8Console.registerJavaMethod(console, "log", "log", new Class<?>[]{String.class});
        v8Console.registerJavaMethod(console, "error", "error", new Class<?>[]{String.class});
        // Only the Java-side handle is released here; the runtime keeps the console object
        // reachable through the global property added above.
        v8Console.release();

        // Every callback becomes a global function under the given name. They are registered
        // before the script runs, so the script's top-level code can already call them.
        manager.runtime.registerJavaMethod(manager.receivedFromJavascriptCallback, "receivedFromJavascript");
        manager.runtime.registerJavaMethod(manager.getRawDataCallback, "getRawData");
        manager.runtime.registerJavaMethod(manager.windowLoadedCallback, "windowLoaded");
        manager.runtime.registerJavaMethod(manager.transactionCallback, "transaction");
        manager.runtime.registerJavaMethod(manager.coreInstantiatedCallback, "coreInstantiated");
        manager.runtime.registerJavaMethod(manager.coreInitializedCallback, "coreInitialized");
        manager.runtime.registerJavaMethod(manager.resourceUrlsRetrievedCallback, "resourceUrlsRetrieved");
        manager.runtime.registerJavaMethod(manager.worldCreatedCallback, "worldCreated");
        manager.runtime.registerJavaMethod(manager.worldClearedCallback, "worldCleared");
        manager.runtime.registerJavaMethod(manager.killAnimateCallback, "killAnimate");
        manager.runtime.registerJavaMethod(manager.goToViewCallback, "goToView");
        manager.runtime.registerJavaMethod(manager.openUrlCallback, "openUrl");
        manager.runtime.registerJavaMethod(manager.getCurrentWorldIndexCallback, "getCurrentWorldIndex");
        manager.runtime.registerJavaMethod(manager.changeLanguageCallback, "changeLanguage");
        manager.runtime.registerJavaMethod(manager.shareCallback, "share");
        manager.runtime.registerJavaMethod(manager.copyCallback, "copy");
        manager.runtime.registerJavaMethod(manager.saveCallback, "save");
        manager.runtime.registerJavaMethod(manager.createProxyCallback, "createProxy");
        manager.runtime.registerJavaMethod(manager.updateProxyDataCallback, "updateProxyData");
        manager.runtime.registerJavaMethod(manager.addProxyCallback, "addProxy");
        manager.runtime.registerJavaMethod(manager.removeProxyCallback, "removeProxy");
        manager.runtime.registerJavaMethod(manager.loadCallback, "load");
        manager.runtime.registerJavaMethod(manager.unloadCallback, "unload");

        manager.runtime.registerJavaMethod(manager.clearCallback, "clear");

        manager.runtime.registerJavaMethod(manager.callMethodCallback, "callMethod");
        manager.runtime.registerJavaMethod(manager.setPropertyCallback, "setProperty");
        manager.runtime.registerJavaMethod(manager.getPropertyCallback, "getProperty");

        manager.runtime.registerJavaMethod(manager.addEventListenerCallback, "addEventListener");
        manager.runtime.registerJavaMethod(manager.removeEventListenerCallback, "removeEventListener");

        manager.runtime.registerJavaMethod(manager.animateAllCallback, "animateAll");
        manager.runtime.registerJavaMethod(manager.animateCallback, "animate");

        manager.runtime.registerJavaMethod(manager.setTimeoutCallback, "setTimeout");
        manager.runtime.registerJavaMethod(manager.androidDateFormatCallback, "AndroidDateFormat");

        try {
            V8 runtime = manager.runtime;
            // the script is read from the assets once and cached
            if (PSCV8Manager.v8Script == null) {
                // Try-with-resources closes the asset stream whether or not reading succeeds; if
                // reading fails, v8Script stays null and the next run tries the asset again.
                try (InputStream scriptStream = AppContext.getContext().getAssets().open("js/v8.js")) {
                    PSCV8Manager.v8Script = IOUtils.toString(scriptStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs on the runtime just configured, so the script sees devicePixelRatio, console
            // and all registered functions.
            runtime.executeVoidScript(PSCV8Manager.v8Script);
        } catch (Exception e) {
            // script errors are swallowed here
            ErrorReporter.getInstance();
        }
    }
}
