package app.crop;

import bridge.CreationLock;

/**
 * Holds the WebWidget for CreationLock listener callbacks and adds no behavior.
 */
public final class ScriptBridgeListener extends CreationLock.Listener {

    public final WebWidget widget;

    public ScriptBridgeListener(WebWidget webwidget) {
        widget = webwidget;
    }
}
