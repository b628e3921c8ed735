/*
 * Runs the app's js/v8.js in a bare J2V8 runtime, without Android, and checks the calls the script
 * makes back into Java. run() registers each callback name the script uses as a Java method that
 * appends the name and its converted arguments to calls. It also serves the given project data
 * through getRawData, loads the script and calls window.main. The tests then drive window.core and
 * compare the recorded calls in order.
 */
package com.dratazo.sdk.core.ui.manager;

import static org.junit.Assert.assertEquals;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.device.V8Converter;

/** js/v8.js against the globals the manager registers, each recording its call. */
public class CoreScriptTest {
    /**
     * One entry per callback: the callback name first, then its arguments converted to Java
     * values.
     */
    private final List<List<Object>> calls = new ArrayList<>();

    private V8 run(final String data) throws Exception {
        V8 v8 = V8.createV8Runtime("window");
        // Each name becomes a global function on the runtime, and each call of it is recorded;
        // none returns a value to the script.
        for (final String name : new String[]{"windowLoaded", "coreInstantiated", "coreInitialized", "transaction",
                "worldCreated", "worldCleared", "resourceUrlsRetrieved", "goToView", "setProperty", "clear"}) {
            v8.registerJavaMethod(new JavaVoidCallback() {
                @Override
                public void invoke(V8Object receiver, V8Array parameters) {
                    List<Object> call = new ArrayList<>(Arrays.asList(name));
                    // V8Converter turns the V8Array into a Java list, so maps, numbers and
                    // booleans can be compared with equals.
                    call.addAll((List<?>) V8Converter.convert(parameters));
                    calls.add(call);
                }
            }, name);
        }
        v8.registerJavaMethod(new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                // getRawData hands the script the same text on every call and is the only
                // registered callback that returns a value.
                return data;
            }
        }, "getRawData");
        v8.executeVoidScript(read("src/main/assets/js/v8.js"));
        // window.main gets the folder id fold-a and a 1080 by 1920 screen, which the first test's
        // metrics are fitted to.
        v8.executeVoidScript("window.main('android', '1', 'host', 'fold-a', 1080, 1920)");
        return v8;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    @Test
    public void samplePublicationInitializesAndBuildsItsWorld() throws Exception {
        V8 v8 = run(read("stubs/contentserver/data/folders/fold-a/project.json"));
        v8.executeVoidScript("window.core.initialize()");
        assertEquals(Arrays.asList("windowLoaded"), calls.get(0));
        assertEquals(Arrays.asList("coreInstantiated"), calls.get(1));
        // The third call's first argument is the data map built from project.json; its metrics
        // work out as ratio 1080 / 768 = 1.40625, height 1024 × 1.40625 = 1440 and top (1920 −
        // 1440) / 2 = 240.
        Map<?, ?> data = (Map<?, ?>) calls.get(2).get(1);
        // 768 x 1024 fitted into 1080 x 1920, centred.
        assertEquals(Map.of("width", 1080, "height", 1440, "left", 0, "top", 240, "ratio", 1.40625), data.get("projectMetrics"));
        assertEquals(Arrays.asList("w1", "w2"), data.get("viewFolderIds"));
        assertEquals(Map.of("w1", Arrays.asList("w1"), "w2", Arrays.asList("w2")), data.get("worldIds"));
        assertEquals(0xFFFFFF, data.get("bgColor"));
        assertEquals(0, data.get("sysUiVisibility"));

        calls.clear();
        v8.executeVoidScript("window.core.createWorld('w1')");
        // createWorld answers with one transaction call, whose first argument is the command list
        // and whose second is the transaction id.
        List<?> commands = (List<?>) calls.get(0).get(1);
        Map<?, ?> create = (Map<?, ?>) commands.get(0);
        assertEquals("createProxy", create.get("functionName"));
        assertEquals("cover", ((List<?>) create.get("args")).get(0));
        // The fourth command attaches the cover proxy to world w1 at index 0.
        assertEquals(Map.of("functionName", "addProxy", "args", Arrays.asList("w1", "cover", 0)), commands.get(3));
        // worldCreated follows only once Java confirms the transaction by the id taken from the
        // recorded call.
        v8.executeVoidScript("window.core.transactionCompleted('" + calls.get(0).get(2) + "')");
        assertEquals(Arrays.asList("worldCreated", "w1"), calls.get(1));
    }

    @Test
    public void eventsRunTheActionsTiedToThem() throws Exception {
        // Unit b ties setProperty to tap and goToView to hold; only tap is triggered below.
        V8 v8 = run("[{\"folders\": [{\"_id\": \"pub-a\", \"worlds\": [{\"_id\": \"w1\", \"units\": [{\"_id\": \"b\","
                + " \"actions\": [{\"event\": \"tap\", \"do\": \"setProperty\", \"args\": [\"t\", \"hidden\", true]},"
                + " {\"event\": \"hold\", \"do\": \"goToView\", \"args\": [\"w2\"]}]}]}]}]}]");
        calls.clear();
        v8.executeVoidScript("window.core.triggerEvent('b', 'tap', [])");
        // An event on an unknown unit records nothing.
        v8.executeVoidScript("window.core.triggerEvent('nobody', 'tap', [])");
        // A go-to-view action event sent through the events listener ends in goToView with its
        // targetUID.
        v8.executeVoidScript("window.core.triggerFunction('eventsListener', 'launchActions', "
                + "[[{ event: 'GotoviewActionEvent', params: { actionType: 1, targetUID: 'w1'} }]])");
        // Clearing w1 clears its units, here b, before reporting worldCleared.
        v8.executeVoidScript("window.core.clearWorld('w1')");
        // Comparing the whole list checks the order and also that the hold action never ran.
        assertEquals(Arrays.asList(Arrays.asList("setProperty", "t", "hidden", true), Arrays.asList("goToView", "w1"),
                Arrays.asList("clear", "b"), Arrays.asList("worldCleared", "w1")), calls);
    }
}
