/*
 * Adapts a script result to an AssetFileCollector.Callback: onResult converts the V8 object to a
 * map, collects asset names and reports them, while onError prints the exception and reports
 * failure.
 */
package app.js;

import com.eclipsesource.v8.V8Object;

import app.publication.PublicationLoader;

import app.device.V8Converter;

import com.dratazo.sdk.core.ui.manager.UnitManager;

import java.util.ArrayList;
import java.util.Map;

public final class JsCallbackBridge extends UnitManager.ScriptCallback {

    public final AssetFileCollector.Callback callback;

    @Override
    public final void onError(Exception e) {
        e.printStackTrace();
        if (this.callback != null) {
            this.callback.onError();
        }
    }

    public JsCallbackBridge(PublicationLoader.Task.AssetCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onResult(V8Object v8Object) {
        if (this.callback != null) {
            try {
                Map<String, ArrayList> map = (Map<String, ArrayList>) V8Converter.convert(v8Object);
                this.callback.onSuccess(AssetFileCollector.collectAssetNames(map));
            } catch (Exception e) {
                this.callback.onError();
            }
        }
    }
}
