/*
 * Drives the web units (html page, search, 3D model, QR reader, network detector) the way the
 * script does, under Robolectric with a real LocalServer serving the sample page. setUp copies the
 * sample index.html to where AssetFiles places the extracted zip, starts the server and makes a
 * UnitManager that records scripts instead of running them. Tests then check the recorded scripts,
 * the shadow WebView and started intents. openProject installs a publication session for the units
 * that need the open project, and tearDown stops the server and destroys that session so neither
 * leaks into the next test.
 */
package app.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.context.AppContext;
import app.device.AssetFiles;
import app.publication.PublicationCache;
import app.publication.PublicationSession;
import app.publication2.DefaultPublication;
import app.server.LocalServer;
import app.webview.AppWebView;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.PSCV8Manager;
import com.dratazo.sdk.core.ui.manager.UnitManager;
import com.dratazo.sdk.core.misc.provider.HtmlFileProvider;
import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Web units of the sample publication's offline page, driven as the script drives them. */
@RunWith(RobolectricTestRunner.class)
public class WebUnitsTest {
    /**
     * The page is written inside the directory AssetFiles maps this path to, and the expected URLs
     * use AssetFiles.getCachedPath(ZIP) for the same place.
     */
    private static final String ZIP = "files/fold-a/extracts/page.zip";
    private final List<String> scripts = new ArrayList<>();
    private UnitManager manager;

    @Before
    public void setUp() throws Exception {
        AppContext.application = RuntimeEnvironment.getApplication();
        AssetFiles.cacheStore = null;
        AssetFiles.initAssetsDir();
        // The sample publication's extracted page, where the download leaves it.
        File page = new File(AssetFiles.getFile(ZIP), "index.html");
        // The assets directory is fresh for each test, so the parent directories have to be
        // created before the copy.
        page.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/contentserver/data/folders/fold-a/files/extracts/page/index.html"), page.toPath());
        // A new server for each test, stopped in tearDown; the URL assertions read its port from
        // LocalServer.port.
        LocalServer.instance = new LocalServer();
        LocalServer.instance.start();
        manager = new UnitManager("pub-a", "[{\"folders\": []}]", null) {
            @Override
            public void evaluateScript(String script, ScriptCallback callback) {
                scripts.add(script);
            }
        };
        manager.activity = Robolectric.buildActivity(PSCProjectFolderActivity.class).get();
    }

    /** The sample publication open, as ActivityHelper finds its screen. */
    private void openProject() throws Exception {
        // Two caches are filled: the publication2 cache holds the current publication and id, and
        // the publication cache's session for "pub-a" gets a PSCV8Manager built from the sample
        // project.json that shares this test's activity.
        app.publication2.PublicationCache.getInstance().currentPublication = new DefaultPublication();
        app.publication2.PublicationCache.getInstance().currentId = "pub-a";
        PublicationSession session = PublicationCache.getInstance().getSession("pub-a",
                app.publication2.PublicationCache.getInstance().timestamp, true);
        session.manager = new PSCV8Manager("pub-a", new String(Files.readAllBytes(
                Paths.get("stubs/contentserver/data/folders/fold-a/project.json")), StandardCharsets.UTF_8), null);
        session.manager.activity = manager.activity;
    }

    @After
    public void tearDown() {
        LocalServer.instance.stop();
        // Null when the test never called openProject, in which case there is no manager to
        // destroy.
        PublicationSession session = PublicationCache.getInstance().getCurrentSession();
        if (session != null) {
            session.manager.destroy();
            session.manager = null;
        }
        app.publication2.PublicationCache.getInstance().currentPublication = null;
    }

    /** createProxy and load, as the script sends them. */
    private WebWidget show(String id, String stype) {
        return show(id, stype, new HashMap<>());
    }

    private WebWidget show(String id, String stype, Map<String, Object> props) {
        // Every unit gets type "html" and the extracted page as its resource; putIfAbsent keeps
        // any properties the caller passed.
        props.put("type", "html");
        props.put("stype", stype);
        props.put("htmlResource", new HashMap<>(Map.of("data", "files/fold-a/extracts/page-extract/")));
        props.putIfAbsent("properties", new HashMap<>());
        manager.createUnit(id, props);
        WebWidget unit = (WebWidget) manager.getUnit(id);
        // On screen, as in its world, so that its posts run.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unit);
        unit.load(new HashMap());
        return unit;
    }

    private String lastPageScript(WebWidget unit) {
        // Drains the main looper so posted evaluateJavascript calls have run before the last one
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(unit.webView).getLastEvaluatedJavascript();
    }

    private void pageLoaded(WebWidget unit) {
        // Robolectric's WebView never finishes loading by itself, so the client's onPageFinished
        // is called with the last loaded URL.
        shadowOf(unit.webView).getWebViewClient().onPageFinished(unit.webView, shadowOf(unit.webView).getLastLoadedUrl());
    }

    @Test
    public void offlinePageLoadsFromTheLocalServer() throws Exception {
        WebWidget unit = show("page", "html");
        String url = shadowOf(unit.webView).getLastLoadedUrl();
        assertEquals("http://localhost:" + LocalServer.port + "/" + AssetFiles.getCachedPath(ZIP) + "/index.html", url);
        // A real HTTP request to the local server must return the copied page's text.
        try (InputStream in = new URL(url).openStream()) {
            assertEquals("<html><body>Page</body></html>", new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
        }
        // Robolectric's network is up.
        assertEquals("window.core.triggerEvent('page', 'OBJECT_ONLINE')", scripts.get(0));
    }

    @Test
    public void aPageCannotReadOtherLocalFilesOrOrigins() {
        WebWidget unit = show("page", "html");
        assertFalse(unit.webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(unit.webView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void messagesGoBothWaysOnceThePageHasLoaded() {
        WebWidget unit = show("page", "html");
        Map<String, Object> marker = new HashMap<>(Map.of("data", new HashMap<>(Map.of("id", "tap", "name", "Tap"))));
        // Marker "m1" has data id "tap", so a page event named "tap" fires MARKER with "m1" as its
        // first argument.
        manager.setProperty("page", "markers", new HashMap<>(Map.of("m1", marker)));
        AppWebView.JsBridge bridge = (AppWebView.JsBridge) unit.webView.getWebViewBridge();
        // Before the page has loaded, page messages are dropped and script messages wait.
        bridge.send("{\"event\": \"tap\", \"args\": []}");
        manager.invokeMethod("page", "sendEvent", new ArrayList<>(Arrays.asList("hello", Arrays.asList(1))));
        assertEquals(1, scripts.size());

        pageLoaded(unit);
        // Once loaded, the waiting message reaches the page as JSON passed to window.sendMessage,
        // guarded in case the page defines no such function.
        assertEquals("window.sendMessage && window.sendMessage(JSON.stringify({\"args\":[1],\"event\":\"hello\"}));",
                lastPageScript(unit));
        // The page event's argument {"x":1} is passed after the marker key; index 0 is still the
        // OBJECT_ONLINE event.
        bridge.send("{\"event\": \"tap\", \"args\": [{\"x\": 1}]}");
        assertEquals("window.core.triggerEvent('page', 'MARKER', ['m1', {\"x\":1}])", scripts.get(1));
    }

    @Test
    public void searchUnitHandsResultsToTheScript() {
        WebWidget unit = show("find", "search");
        pageLoaded(unit);
        ((AppWebView.JsBridge) unit.webView.getWebViewBridge()).send("{\"event\": \"newSearchResults\", \"args\": [{\"hits\": [\"w1\"]}]}");
        assertTrue(unit instanceof SearchResultsWidget);
        assertEquals("window.core.triggerFunction('find', 'setUpdatedSchema', [{\"hits\":[\"w1\"]}])", scripts.get(1));
    }

    @Test
    public void arLinkOpensTheSceneViewerOrFiresItsErrorMarker() throws Exception {
        openProject();
        WebWidget unit = show("model", "object3d", new HashMap<>(Map.of("properties", new HashMap<>(Map.of("path", "index.html")),
                "resources", new ArrayList<>(Arrays.asList(new HashMap<>(Map.of("path", "files/fold-a/extracts/page-extract/")))))));
        Map<String, Object> marker = new HashMap<>(Map.of("data", new HashMap<>(Map.of("id", "arError", "name", "Failed"))));
        manager.setProperty("model", "markers", new HashMap<>(Map.of("failed", marker)));
        pageLoaded(unit);
        manager.invokeMethod("model", "sendEvent", new ArrayList<>(Arrays.asList("activateAR")));
        // The AR link is an intent for the com.google.ar.core package whose "file" query parameter
        // is the model page's local server URL; it fires no script.
        Intent intent = shadowOf(manager.activity).getNextStartedActivity();
        assertEquals("com.google.ar.core", intent.getPackage());
        assertEquals("http://localhost:" + LocalServer.port + "/" + AssetFiles.getCachedPath(ZIP) + "/index.html",
                intent.getData().getQueryParameter("file"));
        assertEquals(1, scripts.size());

        // Without the AR package nothing handles the link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        manager.invokeMethod("model", "sendEvent", new ArrayList<>(Arrays.asList("activateAR")));
        assertEquals("window.core.triggerEvent('model', 'MARKER', ['failed', {}])", scripts.get(1));
    }

    @Test
    public void qrPageAsksForTheCameraAndLoadsOnceGranted() throws Exception {
        openProject();
        WebWidget unit = show("qr", "qrReader");
        // The QR unit builds no WebView until the camera permission is granted; the request goes
        // through Dexter's activity.
        assertNull(unit.webView);
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(dexter).getLastRequestedPermission().requestedPermissions));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission is granted in the shadow first, then the result is delivered, after which
        // the page loads at its local server URL.
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("http://localhost:" + LocalServer.port + "/" + AssetFiles.getCachedPath(ZIP) + "/index.html",
                shadowOf(unit.webView).getLastLoadedUrl());
    }

    @Test
    public void offlinePdfOpensThroughTheFileProvider() throws Exception {
        openProject();
        // A PDF is written beside index.html in the extracted page directory.
        Files.write(new File(AssetFiles.getFile(ZIP), "doc.pdf").toPath(), "%PDF".getBytes(StandardCharsets.UTF_8));
        WebWidget unit = show("page", "html");
        // Setting mainUrl to a PDF opens it in another app through an intent of type
        // application/pdf whose URI authority is the package name.
        manager.setProperty("page", "mainUrl", "doc.pdf");
        Intent intent = shadowOf(manager.activity).getNextStartedActivity();
        assertEquals("application/pdf", intent.getType());
        assertEquals(manager.activity.getPackageName(), intent.getData().getAuthority());
        // The file the provider opens for that URI.
        assertEquals("%PDF", new String(Files.readAllBytes(Paths.get(HtmlFileProvider.resolveFile(intent.getData()))), StandardCharsets.UTF_8));
    }

    @Test
    public void networkDetectorReportsOfflineToItsDelegates() throws Exception {
        show("page", "html");
        // The detector is a listener unit, and its delegates map names the units that receive its
        // online and offline events.
        manager.createUnit("networkDetector", new HashMap<>(Map.of("type", "listener")));
        manager.setProperty("networkDetector", "delegates", new HashMap<>(Map.of("page", true)));
        manager.invokeMethod("networkDetector", "startSensor", new ArrayList<>());
        String offline = "window.core.triggerEvent('page', 'OBJECT_OFFLINE')";
        // The detector's subscription runs in the background and first reports the current state.
        for (int i = 0; i < 200 && scripts.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("window.core.triggerEvent('page', 'OBJECT_ONLINE')", scripts.get(1));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and calling onLost on each registered callback make the
        // detector see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Repeated until the background subscription listens (the detector drops repeats).
        for (int i = 0; i < 200 && !scripts.contains(offline); i++) {
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                callback.onLost(null);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(scripts.contains(offline));
    }
}
