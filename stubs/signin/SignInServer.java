package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the sign-in service, which can't be had here: a plain GraphQL-over-HTTP server on
 * loopback. POST /graphql with {query, variables: "<JSON string>"}:
 *   signInUser(magicToken)          the user whose magic token it is, new tokens and a
 *                                   _dratazo_session cookie (its value is the refresh token, so
 *                                   revoking that ends the session); an unknown token answers 401
 *   signOutUser(userId, refreshToken) revokes that refresh token
 * Users come from a JSON file {magicToken: {id, email, isWatermark, planId}} or addUser.
 * Run: java signin.SignInServer USERS_JSON [PORT]
 */
public final class SignInServer {
    public final Map<String, JSONObject> usersByMagicToken = new HashMap<>();
    public final Set<String> refreshTokens = new HashSet<>();
    public HttpServer server;

    public static void main(String[] args) throws Exception {
        SignInServer s = new SignInServer();
        JSONObject users = new JSONObject(new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8));
        for (String token : users.keySet()) s.addUser(token, users.getJSONObject(token));
        System.out.println(s.start(args.length > 1 ? Integer.parseInt(args[1]) : 8081));
    }

    public void addUser(String magicToken, JSONObject user) {
        usersByMagicToken.put(magicToken, user);
    }

    /** Starts on the loopback address (port 0 picks a free one) and returns the endpoint URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/graphql", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/graphql";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status;
        String body;
        try {
            JSONObject answer = new JSONObject();
            status = answer(ex, answer);
            body = answer.toString();
        } catch (Exception e) {
            status = 400;
            body = "{\"errors\":[{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}]}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Fills the answer to one request and returns its status. */
    private int answer(HttpExchange ex, JSONObject answer) throws Exception {
        int status = 200;
        JSONObject request = new JSONObject(read(ex.getRequestBody()));
        String query = request.optString("query");
        JSONObject variables = new JSONObject(request.optString("variables", "{}"));
        if (query.contains("signInUser")) {
            JSONObject user = usersByMagicToken.get(variables.optString("magicToken"));
            if (user == null) {
                status = 401;
                answer.put("errors", new JSONArray().put(new JSONObject().put("message", "Invalid magic token")));
            } else {
                String refreshToken = UUID.randomUUID().toString();
                refreshTokens.add(refreshToken);
                answer.put("data", new JSONObject().put("signInUser", new JSONObject()
                        .put("token", UUID.randomUUID().toString())
                        .put("refreshToken", refreshToken)
                        .put("user", user)));
                ex.getResponseHeaders().add("Set-Cookie", "_dratazo_session=" + refreshToken + "; path=/");
            }
        } else if (query.contains("signOutUser")) {
            answer.put("data", new JSONObject().put("signOutUser", refreshTokens.remove(variables.optString("refreshToken"))));
        } else {
            status = 400;
            answer.put("errors", new JSONArray().put(new JSONObject().put("message", "Unknown operation")));
        }
        return status;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
