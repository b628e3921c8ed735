package com.dratazo.sdk.core.ui.manager;

import app.context.AppContext;
import app.publication.PublicationSession;
import app.publication2.DefaultPublication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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

    /** Publication "p" at version 1 is the current one; its session has empty project metrics. */
    static PublicationSession openPublication() {
        app.publication2.PublicationCache pubs = app.publication2.PublicationCache.getInstance();
        pubs.currentPublication = new DefaultPublication();
        pubs.currentId = "p";
        pubs.timestamp = 1;
        PublicationSession session = app.publication.PublicationCache.getInstance().getSession("p", 1, true);
        session.data = map("projectMetrics", new HashMap<>());
        return session;
    }

    static void closePublication() {
        app.publication2.PublicationCache.getInstance().currentPublication = null;
        app.publication2.PublicationCache.getInstance().currentId = null;
    }

    /** The key-value pairs given in turn. */
    static HashMap<String, Object> map(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** A unit's creation properties: its type and stype, then the other pairs. */
    static HashMap<String, Object> props(String type, String stype, Object... extra) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("stype", stype);
        map.putAll(map(extra));
        return map;
    }

    static ArrayList<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
