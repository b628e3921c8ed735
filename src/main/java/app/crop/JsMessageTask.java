/*
 * Sends a message to the bridged widget's web view by evaluating a script that passes it through
 * JSON.stringify to window.sendMessage.
 */
package app.crop;

import app.webview.AppWebView;

public final class JsMessageTask implements Runnable {

    public final ScriptBridge bridge;
    public final String message;

    public JsMessageTask(ScriptBridge scriptbridge, String s) {
        bridge = scriptbridge;
        message = s;
    }

    @Override
    public final void run() {
        AppWebView appwebview = bridge.widget.webView;
        // Does nothing while the widget has no web view.
        if (appwebview != null) {
            // The message is spliced in as raw script text, so it must be a valid JavaScript
            // expression; the && guard skips the call when the page defines no sendMessage.
            String s = (new StringBuilder("window.sendMessage && window.sendMessage(JSON.stringify(")).append(message).append("));").toString();
            appwebview.evaluateJavascript(s, null);
        }
    }
}
