package app.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.context.AppContext;
import app.device.AssetFiles;
import app.server.LocalServer;
import app.webview.AppWebView;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.UnitManager;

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
        page.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/contentserver/data/folders/fold-a/files/extracts/page/index.html"), page.toPath());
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

    @After
    public void tearDown() {
        LocalServer.instance.stop();
    }

    /** createProxy, load and the first property update, as the script sends them. */
    private WebWidget show(String id, String stype) {
        Map<String, Object> props = new HashMap<>();
        props.put("type", "html");
        props.put("stype", stype);
        props.put("htmlResource", new HashMap<>(Map.of("data", "files/fold-a/extracts/page-extract/")));
        props.put("properties", new HashMap<>());
        manager.createUnit(id, props);
        WebWidget unit = (WebWidget) manager.getUnit(id);
        // On screen, as in its world, so that its posts run.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unit);
        unit.load(new HashMap());
        unit.updateProperties(new HashMap());
        return unit;
    }

    private String lastPageScript(WebWidget unit) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(unit.webView).getLastEvaluatedJavascript();
    }

    private void pageLoaded(WebWidget unit) {
        shadowOf(unit.webView).getWebViewClient().onPageFinished(unit.webView, shadowOf(unit.webView).getLastLoadedUrl());
    }

    @Test
    public void offlinePageLoadsFromTheLocalServer() throws Exception {
        WebWidget unit = show("page", "html");
        String url = shadowOf(unit.webView).getLastLoadedUrl();
        assertEquals("http://localhost:" + LocalServer.port + "/" + AssetFiles.getCachedPath(ZIP) + "/index.html", url);
        try (InputStream in = new URL(url).openStream()) {
            assertEquals("<html><body>Page</body></html>", new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
        }
        assertEquals("window.core.triggerEvent('page', 'OBJECT_OFFLINE')", scripts.get(0));
    }

    @Test
    public void messagesGoBothWaysOnceThePageHasLoaded() {
        WebWidget unit = show("page", "html");
        Map<String, Object> marker = new HashMap<>(Map.of("data", new HashMap<>(Map.of("id", "tap", "name", "Tap"))));
        manager.setProperty("page", "markers", new HashMap<>(Map.of("m1", marker)));
        AppWebView.JsBridge bridge = (AppWebView.JsBridge) unit.webView.getWebViewBridge();
        // Before the page has loaded, page messages are dropped and script messages wait.
        bridge.send("{\"event\": \"tap\", \"args\": []}");
        manager.invokeMethod("page", "sendEvent", new ArrayList<>(Arrays.asList("hello", Arrays.asList(1))));
        assertEquals(1, scripts.size());

        pageLoaded(unit);
        assertEquals("window.sendMessage && window.sendMessage(JSON.stringify({\"args\":[1],\"event\":\"hello\"}));",
                lastPageScript(unit));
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
}
