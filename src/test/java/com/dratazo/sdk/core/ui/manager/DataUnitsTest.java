/*
 * Tests the data units PSCV8Manager creates for the sample publication, against the local
 * ContentServer from StandIn: a data provider, the cleanup of local resources, downloadable
 * modules and a deep-zoom map. setUp marks version 5 of fold-a as open in both publication caches
 * and starts the manager with the sample's project.json. It then drains the manager's executor and
 * the main looper a few times so the core is running. Last, it replaces the core's triggerEvent
 * and triggerFunction with recorders, so tests read what the units sent to the script through
 * calls(), count() and called() and wait on them with StandIn.await.
 */
package com.dratazo.sdk.core.ui.manager;

import static com.dratazo.sdk.core.ui.manager.ScriptRecorder.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.device.AssetFiles;
import app.device.V8Converter;
import app.publication.PublicationCache;
import app.publication.PublicationSession;
import app.publication2.DefaultPublication;
import com.eclipsesource.v8.V8Object;
import contentserver.ContentServer;
import contentserver.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Data units of the sample publication against the stand-in server; the core's calls are recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandIn.App.class)
public class DataUnitsTest {
    private ContentServer server;
    private PSCV8Manager manager;
    private PublicationSession session;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // The sample publication's version 5 is open and its core runs.
        app.publication2.PublicationCache.getInstance().currentPublication = new DefaultPublication();
        app.publication2.PublicationCache.getInstance().currentId = "fold-a";
        // The session for fold-a at version 5, to which the manager is attached once it is built.
        session = PublicationCache.getInstance().getSession("fold-a", 5, true);
        app.publication2.PublicationCache.getInstance().timestamp = 5;
        PublicationCache.getInstance().getPublicationMap("fold-a", true).put(5L, new HashMap());
        manager = new PSCV8Manager("fold-a", new String(Files.readAllBytes(
                Paths.get("stubs/contentserver/data/folders/fold-a/project.json")), StandardCharsets.UTF_8), null);
        session.manager = manager;
        // Each round runs an empty task on the executor and then idles the main looper; get()
        // returns only after that empty task has run, so script work and the main-thread work it
        // posts can hand off to each other until the core is up.
        for (int i = 0; i < 4; i++) {
            manager.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The core's unit calls and events are recorded in window.calls.
        manager.evaluateScript("window.calls = []; window.core.triggerEvent = window.core.triggerFunction"
                + " = function() { window.calls.push(Array.prototype.slice.call(arguments)); }", null);
    }

    @After
    public void tearDown() {
        manager.destroy();
        server.stop();
        // currentPublication is static cache state, and clearing it keeps later tests from finding
        // this sample open.
        app.publication2.PublicationCache.getInstance().currentPublication = null;
        // The asset store holds this test's context; later tests make their own.
        AssetFiles.cacheStore = null;
    }

    /**
     * evaluateScript only queues the read; the empty task's get() and idling the main looper make
     * sure the callback has filled calls before it is returned.
     */
    private List<List> calls() throws Exception {
        List<List> calls = new ArrayList<>();
        // Each recorded entry is the argument list of one triggerEvent or triggerFunction call.
        manager.evaluateScript("window.calls", new UnitManager.ScriptCallback() {
            @Override
            public void onResult(V8Object result) {
                calls.addAll((List) V8Converter.convert(result));
            }
        });
        manager.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    private int count(String name) throws Exception {
        int count = 0;
        for (List call : calls()) {
            // A call counts when the name appears anywhere among its arguments, not only in the
            // first place.
            if (call.contains(name)) {
                count++;
            }
        }
        return count;
    }

    private boolean called(String name) throws Exception {
        return count(name) > 0;
    }

    @Test
    public void aDataProviderLoadsItsSchemaAndRefreshesItFromTheServer() throws Exception {
        Map<String, Object> base = map("fields", new ArrayList<>(Arrays.asList("title")));
        // dp1 starts from schema base with updatedAt 1.
        manager.createUnit("dp1", map("type", "dataProvider", "stype", "", "schema", base, "updatedAt", 1));
        // A forced refresh asks the server for dp1's schema.
        manager.invokeMethod("dp1", "refresh", new ArrayList<>(Arrays.asList(true)));
        StandIn.await(() -> called("remoteSchemaUpdated"));
        for (List call : calls()) {
            if (call.contains("remoteSchemaUpdated")) {
                // The new schema from dataproviders/dp1.json, the one it replaces, and no override.
                assertEquals(Arrays.asList(Map.of("fields", Arrays.asList("title", "price")), base, false), call.get(2));
            }
        }
        // The updated_at the server sent with the new schema is stored in the data cache under
        // dp1.
        Map cached = PublicationCache.getInstance().getDataMap("dp1", false);
        assertEquals(1767312000L, ((Number) cached.get("updated_at")).longValue());

        // Unchanged since: the server answers 304 and a forced refresh sends the unit's schema again.
        int updates = count("remoteSchemaUpdated");
        manager.invokeMethod("dp1", "refresh", new ArrayList<>(Arrays.asList(true)));
        StandIn.await(() -> count("remoteSchemaUpdated") > updates);
        List last = null;
        // The last matching call is the one from the second refresh.
        for (List call : calls()) {
            if (call.contains("remoteSchemaUpdated")) last = call;
        }
        // After the 304 the unit sends its own schema, still base.
        assertEquals(base, ((List) last.get(2)).get(0));

        // The script's own update is kept and sent back when the unit is bound again.
        manager.invokeMethod("dp1", "onSchemaUpdated", new ArrayList<>(Arrays.asList(map("fields", "mine"))));
        // Removing dp1 from units lets createUnit build a new unit under the same id, as when the
        // unit is bound again.
        manager.units.remove("dp1");
        // The new unit is given no schema, so setUpdatedSchema can only come from the kept script
        // update.
        manager.createUnit("dp1", map("type", "dataProvider", "stype", "", "updatedAt", 1767312000L));
        assertTrue(called("setUpdatedSchema"));
    }

    @Test
    public void localResourcesThatNoProviderSchemaNamesAreDeleted() throws Exception {
        java.io.File kept = new java.io.File(app.device.FileUtils.getFilesDirPath(), "k.jpg");
        java.io.File dropped = new java.io.File(app.device.FileUtils.getFilesDirPath(), "d.jpg");
        // Both files exist on disk and are listed in the saved local resources before any provider
        // is known.
        Files.write(kept.toPath(), new byte[] {1});
        Files.write(dropped.toPath(), new byte[] {1});
        HashMap<String, HashMap<String, String>> resources = new HashMap<>();
        resources.put("k", new HashMap<>(Map.of("url", "/k.jpg", "type", "image")));
        resources.put("d", new HashMap<>(Map.of("url", "/d.jpg", "type", "image")));
        app.device.FileUtils.saveLocalResources(resources);
        // Storage writes run in order on one background thread.
        app.device.MainThreadExecutor.executor.submit(() -> { }).get();
        // dp2's schema has one Image item whose value k names the resource that is kept.
        manager.createUnit("dp2", map("type", "dataProvider", "stype", "", "updatedAt", 1,
                "schema", map("items", new ArrayList<>(Arrays.asList(map("type", "Image", "value", "k"))))));
        manager.createUnit("localResourcesListener", map("type", "unit", "stype", ""));
        // Giving the listener dp2 as its objects starts the sweep of resources that no provider
        // schema names.
        manager.setProperty("localResourcesListener", "objects", new ArrayList<>(Arrays.asList("dp2")));
        // Idling the main looper runs the work the property change posted before the files are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(kept.isFile());
        assertTrue(!dropped.exists());
        // The resource list is read only after the storage thread has been drained once more.
        app.device.MainThreadExecutor.executor.submit(() -> { }).get();
        assertEquals(java.util.Set.of("k"), app.device.FileUtils.getLocalResources().keySet());
    }

    @Test
    public void aModuleDownloadsWithProgressAndIsDeleted() throws Exception {
        manager.createUnit("moduleListener", map("type", "unit", "stype", ""));
        manager.createUnit("mod", map("type", "unit", "stype", "module"));
        ((app.crop.ModuleDownloadManager) manager.getUnit("mod")).moduleIds = new ArrayList<>(Arrays.asList("m1"));
        manager.invokeMethod("mod", "download", new ArrayList<>());
        // The wait ends on the completion event, by which time progress and the added id should
        // also have been reported.
        StandIn.await(() -> called("OBJECT_DOWNLOAD_COMPLETE"));
        assertTrue(called("OBJECT_DOWNLOAD_PROGRESS"));
        assertTrue(called("addDownloadedModuleIds"));
        // The module's file is written to the asset cache under its folder path.
        assertTrue(AssetFiles.getFile("files/fold-a/images/cover.png").isFile());
        // Downloaded module ids are kept per version and folder, and version 5 of fold-a now holds
        // m1.
        assertEquals("[m1]", PublicationCache.getInstance().getItemSet(5, "fold-a").toString());

        manager.invokeMethod("mod", "delete", new ArrayList<>());
        // The emptied id set is dropped from the version.
        StandIn.await(() -> PublicationCache.getInstance().getItemSet(5, "fold-a") == null);
        assertTrue(called("removeDownloadedModuleIds"));
    }

    @Test
    public void aCancelledModuleDownloadStopsWithoutCompleting() throws Exception {
        // The server holds back each file for a second, which leaves time to cancel in the middle
        // of the download.
        server.fileDelayMs = 1000;
        manager.createUnit("moduleListener", map("type", "unit", "stype", ""));
        manager.createUnit("mod", map("type", "unit", "stype", "module"));
        ((app.crop.ModuleDownloadManager) manager.getUnit("mod")).moduleIds = new ArrayList<>(Arrays.asList("m1"));
        manager.invokeMethod("mod", "download", new ArrayList<>());
        // Cancelled while its last file (images/cover.png) is on its way.
        StandIn.await(() -> called("OBJECT_DOWNLOAD_PROGRESS"));
        manager.invokeMethod("mod", "cancel", new ArrayList<>());
        // Waiting for notifyModules makes sure the cancel has reached the script before anything
        // is checked.
        StandIn.await(() -> called("notifyModules"));
        // The sleep outlasts the 1000 ms file delay, so a download that kept going would have
        // finished and reported by now.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!called("OBJECT_DOWNLOAD_COMPLETE") && !called("OBJECT_DOWNLOAD_ERROR"));
        // No id set is recorded for the version, and the partly fetched file is not left in the
        // cache.
        assertEquals(null, PublicationCache.getInstance().getItemSet(5, "fold-a"));
        assertTrue(!AssetFiles.getFile("files/fold-a/images/cover.png").exists());
        // A later download of it works.
        server.fileDelayMs = 0;
        manager.invokeMethod("mod", "download", new ArrayList<>());
        StandIn.await(() -> called("OBJECT_DOWNLOAD_COMPLETE"));
        assertEquals("[m1]", PublicationCache.getInstance().getItemSet(5, "fold-a").toString());
    }

    @Test
    public void aDeepZoomMapShowsItsTilesAndMovesToAMarker() throws Exception {
        java.io.File tiles = AssetFiles.getFile("files/fold-a/tiles");
        // A single tile at 0/0/0.png, copied from the sample's cover image, backs the map.
        java.io.File tile = new java.io.File(tiles, "0/0/0.png");
        tile.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/contentserver/data/folders/fold-a/files/images/cover.png"), tile.toPath());
        // The extent runs from 10 to -10 north to south and from 20 to -20 east to west, so its
        // centre is at 0,0; e is given as a string.
        Map extent = map("extent", map("n", 10, "e", "20", "s", -10, "w", -20));
        manager.createUnit("map", map("type", "unit", "stype", "imagehd", "resources",
                map("deepzoom", new ArrayList<>(Arrays.asList(map("data", "files/fold-a/tiles"))))));
        app.crop.MapWidget map = (app.crop.MapWidget) manager.getUnit("map");
        manager.setProperty("map", "markers", map("m1", map("name", "A", "data", extent)));
        // maxZoom is passed as text.
        manager.setProperty("map", "maxZoom", "3");
        // On screen, so that its posts run.
        org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(map);
        map.load(new HashMap());
        // A maxZoom of 3 gives a map maximum of 3.99.
        assertEquals(3.99f, map.mapView.getMaxZoomLevel(), 0.001f);
        // The first tile source finds the copied tile at 0, 0, 0.
        assertTrue(map.mapView.getTileSources()[0].getTile(0, 0, 0) != null);

        // Setting defMarker to m1 moves the map to that marker and reports MARKER to the script.
        manager.setProperty("map", "defMarker", "m1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(called("MARKER"));
        // Zoomed in on the marker's extent, around its centre.
        assertTrue(map.mapView.getZoomLevel() > 0);
        // The centre latitude is expected within 1 of 0, the middle of the extent's 10 and -10.
        assertEquals(0, map.mapView.getBoundingBox().getCenter().latitude, 1);
        // A linked unit's zoom of 0 % is the lowest whole level of the range 0.99..3.99.
        map.setPropertyValue("zoom", 0, true);
        assertEquals(1f, map.mapView.getZoomLevel(), 0.001f);
    }
}
