/*
 * Round-trips values between Java and a J2V8 runtime. The first test hands a script array to Java
 * through the registered capture function and converts it with V8Converter.typeAdapter. The second
 * test turns Java maps and lists into a script object and inspects it from script. The one-slot
 * captured array carries the value from the callback back to each test.
 */
package app.device;

import static org.junit.Assert.assertEquals;

import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.utils.V8ObjectUtils;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class V8ConverterTest {
    /**
     * Holds the last argument passed to the script's capture function; one slot is enough because
     * each test reads a single value.
     */
    private final Object[] captured = new Object[1];

    private V8 runtime() {
        V8 runtime = V8.createV8Runtime("window");
        runtime.registerJavaMethod(new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                // parameters.get(0) returns the raw first argument, which for an array or object
                // is a V8 handle that the test converts afterwards.
                captured[0] = parameters.get(0);
            }
        }, "capture");
        return runtime;
    }

    @Test
    public void scriptValuesBecomeMapsAndListsDeeply() {
        runtime().executeVoidScript("capture([{functionName: 'createProxy', args: ['u1', "
                + "{n: 2, r: 0.5, s: 'x', b: true, z: null, f: function () {}, l: [1, {k: 'v'}]}]}])");

        List<Object> commands = V8ObjectUtils.toList((V8Array) captured[0], V8Converter.typeAdapter);

        Map<String, Object> props = new HashMap<>();
        // The whole number 2 is expected as an Integer and 0.5 as a Double, so map equality only
        // holds if the converter produces those numeric types.
        props.put("n", 2);
        props.put("r", 0.5);
        props.put("s", "x");
        props.put("b", true);
        props.put("z", null);
        // The script function f is expected back as null, just like z's script null, so functions
        // do not survive the conversion.
        props.put("f", null);
        props.put("l", Arrays.asList(1, Map.of("k", "v")));
        Map<String, Object> command = Map.of("functionName", "createProxy", "args", Arrays.asList("u1", props));
        assertEquals(Arrays.asList(command), commands);
    }

    @Test
    public void mapsAndListsGoBackAsScriptObjectsAndArrays() {
        V8 runtime = runtime();
        runtime.add("value", V8ObjectUtils.toV8Object(runtime, Map.of("a", Arrays.asList(1, "two", Map.of("c", false)))));
        runtime.executeVoidScript("capture(JSON.stringify(value) + Array.isArray(value.a))");
        assertEquals("{\"a\":[1,\"two\",{\"c\":false}]}true", captured[0]);
    }
}
