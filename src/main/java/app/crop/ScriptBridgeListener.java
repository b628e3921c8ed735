package app.crop;

import app.bridge.CreationLock;

/**
 * Holds the WebWidget for CreationLock loaded callbacks and adds no behavior.
 */
public final class ScriptBridgeListener extends CreationLock.LoadedCallback {

    public final WebWidget widget;

    public ScriptBridgeListener(WebWidget webwidget) {
        widget = webwidget;
    }
}
