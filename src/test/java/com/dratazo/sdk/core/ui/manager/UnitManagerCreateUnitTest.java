/*
 * Checks that UnitManager.createUnit picks the concrete unit class from the id, the "unit" value,
 * the "primitive" or "root" key and some properties, and binds each new unit to its manager, id
 * and property map. Each test builds a fresh manager through ScriptRecorder, then creates units
 * with maps built by its props helper. The shared assertMade helper does the create-then-inspect
 * sequence for every case. The last test shows that a second createUnit for an id already in use
 * changes nothing.
 */
package com.dratazo.sdk.core.ui.manager;

import static com.dratazo.sdk.core.ui.manager.ScriptRecorder.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.crop.*;
import app.sensor.*;
import element.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * createProxy's job: UnitManager.createUnit picks the factory kind from the reserved id, stype or
 * type, and binds the unit to the manager, its id and the createProxy properties.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitManagerCreateUnitTest {
    /**
     * Collects the scripts the manager sends; these tests never inspect it, but
     * ScriptRecorder.manager needs a list to record into.
     */
    private final ArrayList<String> scripts = new ArrayList<>();
    private UnitManager manager;

    @Before
    public void setUp() {
        // A new manager before each test, so ids such as "a" or "html" never carry over between
        // tests.
        manager = ScriptRecorder.manager(scripts);
    }

    /**
     * Creates the unit under id, then reads it back through getUnit, so both the factory choice
     * and the registration are covered.
     */
    private void assertMade(String id, Map props, Class<?> kind) {
        manager.createUnit(id, props);
        Element unit = manager.getUnit(id);
        // Compares classes with equals, so a subclass of the expected kind fails the check; the id
        // is the message, which names the failing case.
        assertEquals(id, kind, unit.getClass());
        assertSame(manager, unit.getManager());
        assertEquals(id, unit.getProxyId());
        // assertSame, not assertEquals: the unit must keep the very map passed to createUnit.
        assertSame(props, unit.getData());
    }

    @Test
    public void reservedIdsMakeTheirListeners() {
        // Each reserved id wins even though its "unit" value is empty.
        assertMade("synchroListener", props("unit", ""), PropertyMapView.class);
        assertMade("analyticsListener", props("unit", ""), PlaceholderObject.class);
        assertMade("projectListener", props("unit", ""), Vibration.class);
        assertMade("idleListener", props("unit", ""), ObjectState.class);
        assertMade("localResourcesListener", props("unit", ""), MediaRegistry.class);
        assertMade("logListener", props("unit", ""), NotificationHelper.class);
        assertMade("moduleListener", props("unit", ""), ModuleLoaderView.class);
    }

    @Test
    public void stypesAndTypesMakeTheirUnits() {
        HashMap<String, Object> margin = new HashMap<>();
        // A zero margin on all four sides, which the list and collection cases below are given.
        for (String k : Arrays.asList("l", "r", "t", "b")) margin.put(k, 0);
        Object[][] cases = {
            {"audio", AudioView.class}, {"image", ImageCropView.class}, {"video", VideoView.class},
            {"videoplayer", VideoObject.class}, {"screenshot", ScreenshotCapture.class},
            {"timer", TimeBasedView.class}, {"Text", RichTextView.class}, {"button", StackLayerView.class},
            {"popup", OverviewView.class},
            {"popUpRootStateStack", TouchConsumingView.class}, {"dragdrop", DraggableView.class},
            {"graphicWorld", MeasuredMapView.class}, {"zoomable", ZoomMapView.class},
            {"TMWorld", ChildrenView.class}, {"module", ModuleDownloadManager.class},
            {"inapppurchase", PurchaseView.class}, {"search", SearchResultsWidget.class},
            {"object3d", ArSceneViewer.class}, {"qrReader", CameraPermissionGate.class},
            {"compasssensor", CompassSensor.class}, {"locationsensor", LocationMarkers.class},
            {"blowsensor", MicSensor.class}, {"shakesensor", ShakeTimer.class},
            {"motionsensor", TiltMarkers.class}, {"beaconsensor", BeaconSensor.class}, {"blesensor", BleSensor.class},
            {"somethingElse", ShadowLayout.class},
        };
        int i = 0;
        // Ids run u0, u1 and so on, so every case gets a new id; reusing one would return the
        // first unit, as the last test shows.
        for (Object[] c : cases) assertMade("u" + i++, props("unit", (String) c[0]), (Class<?>) c[1]);
        assertMade("html", props("unit", "html", "mainUrl", "https://example.org/page.html"), WebWidget.class);
        // Same "html" type as above; only the mainUrl differs, and the upper-case PDF extension
        // still selects the document view.
        assertMade("pdf", props("unit", "html", "mainUrl", "https://example.org/Doc.PDF"), MediaContentView.class);
        HashMap<String, Object> chat = new HashMap<>();
        chat.put("qichatFileName", "topic");
        // An html unit whose nested properties map holds qichatFileName gets another class again.
        assertMade("chat", props("unit", "html", "mainUrl", "index.html", "properties", chat), PlainLayout.class);
        assertMade("hs", props("unit", "scrollable", "scrollFlags", 1, "contentSize", new ArrayList<>(Arrays.asList(10, 10))), SnapScrollLayout.class);
        assertMade("gal", props("unit", "gallery", "direction", 1, "stacks", new ArrayList<>()), StackPagerView.class);
        for (Object[] c : new Object[][] {{"list", RecyclerContainer.class}, {"collection", ChildContainer.class}})
            assertMade((String) c[0], props("unit", (String) c[0], "margin", margin, "wrap", false, "isScrollBar", false, "direction", 1), (Class<?>) c[1]);
        // No "unit" key here: the "primitive" key alone selects the shape.
        assertMade("shape", props("primitive", "", "statesInfo", new HashMap<>()), ShapeView.class);
        assertMade("root", props("root", ""), ProjectMapView.class);
    }

    @Test
    public void aKnownIdKeepsItsFirstUnitAndABoundOneIsNotRebound() {
        HashMap<String, Object> first = props("unit", "image");
        manager.createUnit("a", first);
        Element unit = manager.getUnit("a");
        manager.createUnit("a", props("unit", "audio"));
        // The "audio" request is ignored: the id still maps to the image unit, which still holds
        // the first map.
        assertSame(unit, manager.getUnit("a"));
        assertSame(first, unit.getData());
    }
}
