/*
 * execute hands the request to a background thread, where perform opens an HttpURLConnection and
 * sends the request headers and any JSON body. It then writes the status code and response headers
 * back onto the same HttpRequest before reading the body. The callback gets either the exception
 * or the body, never both, and sees the status only through the request. Statuses of 400 and above
 * are not errors here, so callers must check getStatusCode.
 */
package app.network;

import app.device.MainThreadExecutor;
import streams.BufferSizes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Runs requests over HttpURLConnection on a background thread. The callback runs on that thread
 * with the request (now holding status and headers) and the body as a String, or with the error.
 */
public final class HttpClient {

    /**
     * The body argument is the response text as a String, or null on error or when there is no
     * body stream.
     */
    public abstract static class HttpResponseCallback {
        public abstract void onResponse(Exception error, HttpRequest request, Object body);
    }

    public static void execute(final HttpRequest request, final HttpResponseCallback callback) {
        MainThreadExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    // Any failure in connecting, writing or reading, timeouts included, arrives as
                    // the error with a null body.
                    body = perform(request);
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onResponse(e, request, null);
                    }
                    // Returns so that the success callback is not called as well.
                    return;
                }
                if (callback != null) {
                    callback.onResponse(null, request, body);
                }
            }
        });
    }

    /** Sends the request and returns the response body; error statuses return their body too. */
    static String perform(HttpRequest request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setRequestMethod(request.method);
            // Timeouts in milliseconds: 15 s to connect and 30 s per blocking read, not for the
            // whole response.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            for (Map.Entry<String, String> header : request.requestHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Output is enabled only when there is a body, so bodiless requests send none.
            if (request.body != null) {
                byte[] bytes = request.body.getBytes();
                connection.setDoOutput(true);
                // Set after the header loop, so this overrides any Content-Type placed in
                // requestHeaders.
                connection.setRequestProperty("Content-Type", request.body.getContentType());
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            // Sends the request if it has not gone yet and blocks until the status line arrives.
            request.statusCode = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection reports the status line under a null key; Headers.add skips
                // it.
                request.headers.add(header.getKey(), header.getValue());
            }
            // The error stream can be null, for example when an error response has no body; the
            // method then returns null.
            InputStream in = request.statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                return null;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[BufferSizes.DEFAULT_SIZE];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // Always decoded as UTF-8, whatever charset the response declares.
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            // Runs even when sending or reading throws.
            connection.disconnect();
        }
    }
}
