package app.crop;

import app.bridge.CreationLock;

/**
 * CreationLock bridge callback bound to a WebWidget. JsMessageTask reads that widget's webView.
 */
public final class ScriptBridge extends CreationLock.BridgeCallback {

    public final WebWidget widget;

    public ScriptBridge(WebWidget webwidget) {
        widget = webwidget;
    }
}
