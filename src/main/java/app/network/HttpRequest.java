package app.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One HTTP exchange: the request (url, method, headers, body) and, once HttpClient has run it,
 * the response status and headers.
 */
public class HttpRequest {
    public final String url;
    public final String method;
    public final Map<String, String> requestHeaders = new LinkedHashMap<String, String>();
    public JsonRequestBody body;
    public int statusCode;
    public final Headers headers = new Headers();

    /** Response headers; multiMap keys are lower case. */
    public static final class Headers {
        public final Map<String, List<String>> multiMap = new LinkedHashMap<String, List<String>>();

        final void add(String name, List<String> values) {
            if (name != null) {
                multiMap.put(name.toLowerCase(Locale.US), new ArrayList<String>(values));
            }
        }
    }

    public HttpRequest(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public final void addHeader(String name, String value) {
        requestHeaders.put(name, value);
    }

    public final void setHeader(String name, String value) {
        requestHeaders.put(name, value);
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final Headers getHeaders() {
        return headers;
    }
}
