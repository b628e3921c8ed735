/*
 * Runs PSCV8Manager on the sample project.json from the stub content server. It checks that the
 * core reports ready, stores the project metrics, creates a world's units, and passes script
 * values and errors to callbacks. Tests vary the sample by string replacement, which inserts an
 * extra unit first in each "units" array. The session callback and the script callbacks both
 * append to results, in arrival order. Work moves between the manager's executor and the main
 * looper, so each step is followed by settle before asserting.
 */
package com.dratazo.sdk.core.ui.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.crop.AudioView;
import app.crop.RecyclerContainer;
import app.crop.WebWidget;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.external.PSCException;
import com.eclipsesource.v8.V8Object;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.context.AppContext;
import app.device.DeviceInfo;
import app.device.V8Converter;
import app.publication.ManagerListener;
import app.publication.PublicationSession;

@RunWith(RobolectricTestRunner.class)
public class PSCV8ManagerTest {
    /**
     * Holds "ready", session and script exceptions, and converted script values, in the order they
     * arrive.
     */
    private final List<Object> results = new ArrayList<>();
    private PublicationSession session;
    private PSCV8Manager manager;

    /** Opens the data as initManager does, and lets the core run. */
    private void open(String m) throws Exception {
        AppContext.application = RuntimeEnvironment.getApplication();
        // These two values give window.main the 1080 x 1920 size that the metrics test expects.
        DeviceInfo.screenOrientation = 1080;
        DeviceInfo.deviceClass = 1920;
        session = new PublicationSession(0, "pub-a");
        manager = new PSCV8Manager("fold-a", m, new ManagerListener(session, session.new SessionCallback() {
            @Override
            public void onReady() {
                results.add("ready");
            }

            @Override
            public void onError(PSCException e) {
                results.add(e);
            }
        }));
        session.manager = manager;
        settle();
    }

    private String sample() throws Exception {
        // The path is relative to the directory the tests run in.
        return new String(Files.readAllBytes(Paths.get("stubs/contentserver/data/folders/fold-a/project.json")),
                StandardCharsets.UTF_8);
    }

    /** Runs the engine's queue and the main looper until both are idle. */
    private void settle() throws Exception {
        for (int i = 0; i < 4; i++) {
            // Blocking on an empty task lets the engine's queued work run before the looper is
            // idled. Four rounds give work that the two threads post to each other time to finish.
            manager.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private UnitManager.ScriptCallback recorder() {
        return new UnitManager.ScriptCallback() {
            @Override
            public void onResult(V8Object result) {
                // Converts the V8 value into Java maps and lists, so tests can compare it with
                // Map.of and List.of.
                results.add(V8Converter.convert(result));
            }

            @Override
            public void onError(Exception e) {
                results.add(e);
            }
        };
    }

    @Test
    public void samplePublicationRunsTheCoreAndCreatesItsWorld() throws Exception {
        open(sample());
        assertEquals(List.of("ready"), results);
        // The stored data; 768 x 1024 is portrait, so window.main got 1080 x 1920.
        assertEquals(Map.of("width", 1080, "height", 1440, "left", 0, "top", 240, "ratio", 1.40625),
                session.data.get("projectMetrics"));

        // A null callback discards the script's result.
        manager.evaluateScript("window.core.createWorld('w1')", null);
        settle();
        assertNotNull(manager.getUnit("cover"));
    }

    @Test
    public void aWorldsHtmlUnitLoadsItsPage() throws Exception {
        open(sample().replace("\"units\": [{", "\"units\": [{\"_id\": \"page\", \"type\": \"html\", \"stype\": \"html\","
                + " \"properties\": {\"isOnline\": true, \"mainUrl\": \"https://example.org/\"}}, {"));
        manager.activity = Robolectric.buildActivity(PSCProjectFolderActivity.class).get();
        manager.evaluateScript("window.core.createWorld('w1')", null);
        settle();
        // createProxy, setProperty and load only: the load hands on to updateProperties.
        WebWidget unit = (WebWidget) manager.getUnit("page");
        // The shadow web view records the last URL it was asked to load.
        assertEquals("https://example.org/", shadowOf(unit.webView).getLastLoadedUrl());
    }

    @Test
    public void aWorldHoldingASoundUnitOpens() throws Exception {
        open(sample().replace("\"units\": [{", "\"units\": [{\"_id\": \"au\", \"type\": \"unit\", \"stype\": \"audio\"}, {"));
        manager.evaluateScript("window.core.createWorld('w1')", null);
        settle();
        // The sound has no view to place in the world: it is only created and loaded.
        assertTrue(manager.getUnit("au") instanceof AudioView && manager.getUnit("au").isRendered());
        assertTrue(manager.getUnit("cover").isRendered());
    }

    @Test
    public void aWorldsListShowsItsItems() throws Exception {
        String item = "{\"_id\": \"i%d\", \"type\": \"primitive\", \"stype\": \"rect\"}";
        open(sample().replace("\"units\": [{", "\"units\": [{\"_id\": \"lst\", \"type\": \"list\", \"stype\": \"list\","
                + " \"direction\": 0, \"wrap\": false, \"isScrollBar\": false, \"margin\": {\"l\": 0, \"r\": 0, \"t\": 0, \"b\": 0},"
                + " \"children\": [" + String.format(item, 1) + ", " + String.format(item, 2) + ", " + String.format(item, 3) + "]}, {"));
        manager.evaluateScript("window.core.createWorld('w1')", null);
        settle();
        // Each of the three rect children becomes one adapter item.
        assertEquals(3, ((RecyclerContainer) manager.getUnit("lst")).recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void scriptValuesAndErrorsReachTheirCallbacks() throws Exception {
        open(sample());
        results.clear();
        manager.evaluateScript("window.core.getAllResourceUrls()", recorder());
        // Calls a function that does not exist, so this callback gets an exception, recorded after
        // the first call's value.
        manager.evaluateScript("window.core.missing()", recorder());
        settle();
        assertEquals(Map.of("cover", List.of(Map.of("data", "files/fold-a/images/cover.png"))), results.get(0));
        assertTrue(results.get(1) instanceof Exception);
        // Every callback has run, so none is left waiting.
        assertTrue(manager.pendingCallbacks.isEmpty());
    }

    @Test
    public void aTimeoutWithoutADelayStillRuns() throws Exception {
        open(sample());
        results.clear();
        // setTimeout is given no delay argument, yet the callback must still run once settled.
        manager.evaluateScript("var fired = false; setTimeout(function () { fired = true; })", null);
        settle();
        manager.evaluateScript("({fired: fired})", recorder());
        settle();
        assertEquals(Map.of("fired", true), results.get(0));
    }

    @Test
    public void unreadableProjectDataFailsTheSession() throws Exception {
        // Unparseable data produces exactly one PSCException through onError, and no "ready".
        open("not json");
        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof PSCException);
    }
}
