package app.network;

import app.config.AppConfig;
import app.context.AppContext;
import app.device.CookieStore;

/**
 * The content server's hosts, read from the settings (psc_base_url, psc_resources_url,
 * psc_dev_url, local_server_host), and the calls that send requests to them.
 */
public class HostConfig {
    /** The realtime (socket) host, resolved once by ChannelClient. */
    public static String popeyeHost;
    /** The host handed to the script core, resolved once by PSCV8Manager. */
    public static String mainHost;

    public static String getBaseUrl() {
        return AppConfig.getString("psc_base_url");
    }

    public static String getResourcesUrl() {
        return AppConfig.getString("psc_resources_url");
    }

    public static String getDevUrl() {
        return AppConfig.getString("psc_dev_url");
    }

    /** The root of asset paths (fonts, files) on the resources host. */
    public static String getBasePath() {
        return getResourcesUrl();
    }

    public static String hostWithScheme() {
        return getBaseUrl();
    }

    public static String dataHostWithScheme() {
        return getResourcesUrl();
    }

    /** The local server's host, or null when none is set. */
    public static String getLocalServerHost() {
        String host = AppConfig.getString("local_server_host");
        return host == null || host.length() == 0 ? null : host;
    }

    public static String getPlatform() {
        return "android";
    }

    public static String getVersion() {
        return AppContext.versionName;
    }

    public static void send(HttpRequest request, HttpClient.HttpResponseCallback callback) {
        HttpClient.execute(request, callback);
    }

    public static void get(HttpRequest request, HttpClient.HttpResponseCallback callback) {
        HttpClient.execute(request, callback);
    }

    public static void post(HttpRequest request, HttpClient.HttpResponseCallback callback, Boolean withSession) {
        execute(request, callback, withSession.booleanValue());
    }

    /** With withSession, the stored session cookie (set at sign-in) goes along. */
    public static void execute(HttpRequest request, HttpClient.HttpResponseCallback callback, boolean withSession) {
        String session = withSession ? CookieStore.read("_com.dratazo.dratazo.cookie") : null;
        if (session != null) {
            request.setHeader("Cookie", session);
        }
        HttpClient.execute(request, callback);
    }
}
