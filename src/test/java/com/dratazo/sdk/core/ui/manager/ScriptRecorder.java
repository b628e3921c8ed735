package com.dratazo.sdk.core.ui.manager;

import app.context.AppContext;

import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** The UnitManager of the unit tests: it records the scripts it is asked to run instead of running them. */
final class ScriptRecorder {
    static UnitManager manager(List<String> scripts) {
        AppContext.application = RuntimeEnvironment.getApplication();
        return new UnitManager("f1", "[{\"folders\":[]}]", null) {
            @Override
            public void evaluateScript(String script, ScriptCallback callback) {
                scripts.add(script);
            }
        };
    }
}
