package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.net.URISyntaxException;

/**
 * Web unit plumbing: the class lock that serialises WebView creation, the callback bases a page's
 * WebView reports to, and the mapping of a link to an Intent.
 */
public final class CreationLock {
    /** Receives the page's bridge messages. */
    public abstract static class BridgeCallback {
    }

    /** Told when the page has loaded. */
    public abstract static class LoadedCallback {
    }

    /**
     * The Intent that opens a link outside the WebView, or null for a link the WebView loads itself
     * (http, https, file, about, data, javascript).
     */
    public static Intent resolveIntent(WebView view, String url) {
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null) {
            return null;
        }
        switch (scheme.toLowerCase()) {
            case "http":
            case "https":
            case "file":
            case "about":
            case "data":
            case "javascript":
                return null;
            case "intent":
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    return intent;
                } catch (URISyntaxException e) {
                    return null;
                }
            default:
                return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
    }
}
