package app.bridge;

/**
 * A WebView that exposes a bridge object to its page.
 */
public interface WebBridgeHost {
    Object getWebViewBridge();
}
