package app.crop;

import bridge.CreationLock;

/**
 * CreationLock client bound to a WebWidget. JsMessageTask reads that widget's webView.
 */
public final class ScriptBridge extends CreationLock.Client {

    public final WebWidget widget;

    public ScriptBridge(WebWidget webwidget) {
        widget = webwidget;
    }
}
