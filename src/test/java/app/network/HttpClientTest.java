/*
 * Exercises HostConfig.execute against a local com.sun HttpServer bound to a free port, started
 * before and stopped after each test. The server echoes the request method, Cookie header and
 * body, always sets a session cookie, and answers 200 only on /echo. send passes each request to
 * HostConfig.execute and blocks on a one-slot queue until the callback delivers error, response
 * and body. The tests check that the session cookie is sent, that status, headers and body are
 * read, that a 404 keeps its body, and that a refused connection gives an error with no body.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import app.context.AppContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    private String baseUrl;
    /**
     * Capacity one, because each send expects exactly one callback; add would throw
     * IllegalStateException if a second result arrived before the first was polled.
     */
    private final BlockingQueue<Object[]> results = new ArrayBlockingQueue<Object[]>(1);

    @Before
    public void startServer() throws Exception {
        AppContext.application = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back into baseUrl once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Echoes method, cookie and body; unknown paths get 404.
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads the request body to its end before replying, so a POST body appears in the
            // echoed text.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // getFirst returns null when no Cookie header came, which is why a GET sent without
            // the session echoes the literal text null.
            String reply = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Cookie")
                    + " " + body.toString("UTF-8");
            int status = exchange.getRequestURI().getPath().equals("/echo") ? 200 : 404;
            exchange.getResponseHeaders().add("Set-Cookie", "_session=abc; path=/");
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Object[] send(HttpRequest request, boolean withSession) throws Exception {
        HostConfig.execute(request, new HttpClient.HttpResponseCallback() {
            @Override
            public void onResponse(Exception error, HttpRequest response, Object body) {
                results.add(new Object[]{error, response, body});
            }
        }, withSession);
        // Waits at most ten seconds; a null result means the callback never fired, and
        // assertNotNull then fails the test.
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull(result);
        return result;
    }

    @Test
    public void settingsPointTheHostsAtThisMachine() {
        // These are the configured hosts, independent of the test server's port, and no local
        // server host is expected to be set.
        assertEquals("http://127.0.0.1:8080", HostConfig.getBaseUrl());
        assertNull(HostConfig.getLocalServerHost());
    }

    @Test
    public void postsJsonWithTheSessionCookieAndReadsStatusHeadersAndBody() throws Exception {
        // Stores the session cookie in CookieStore so that a request sent with withSession true
        // carries Cookie: _session=abc, which the echo then shows.
        app.device.CookieStore.setCookie("_com.dratazo.dratazo.cookie", "_session=abc");
        PostRequest request = new PostRequest(baseUrl + "/echo");
        request.body = new JsonRequestBody(new JSONObject("{\"a\":1}"));
        Object[] result = send(request, true);

        assertNull(result[0]);
        assertEquals(200, request.getStatusCode());
        assertEquals("POST _session=abc {\"a\":1}", result[2]);
        // multiMap is looked up with the lower-case name set-cookie even though the server sent
        // Set-Cookie.
        List<String> cookies = request.getHeaders().multiMap.get("set-cookie");
        assertEquals("_session=abc; path=/", cookies.get(0));
    }

    @Test
    public void errorStatusKeepsItsBodyAndARefusedConnectionGivesTheError() throws Exception {
        Object[] result = send(new GetRequest(baseUrl + "/missing"), false);
        assertNull(result[0]);
        assertEquals(404, ((HttpRequest) result[1]).getStatusCode());
        // The echo for a GET without a session: the method, null for the missing Cookie header,
        // then an empty body after the trailing space.
        assertEquals("GET null ", result[2]);

        // Once the server is stopped the next connection fails, so the callback gets an error and
        // a null body instead of a status.
        server.stop(0);
        result = send(new GetRequest(baseUrl + "/echo"), false);
        assertNotNull(result[0]);
        assertNull(result[2]);
    }
}
