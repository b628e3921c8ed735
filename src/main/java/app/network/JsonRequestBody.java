/*
 * Wraps a JSONObject as a request body; HttpClient sends its JSON text as UTF-8 bytes with the
 * matching content type.
 */
package app.network;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/** A JSON request body, sent as UTF-8. */
public final class JsonRequestBody {
    public final JSONObject json;

    public JsonRequestBody(JSONObject json) {
        this.json = json;
    }

    public final String getContentType() {
        return "application/json; charset=utf-8";
    }

    public final byte[] getBytes() {
        // Serialised on each call, so changes to json made before sending are included.
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
