/*
 * Progress callback for a module download: it sends each progress value through the target's
 * synchronizer. While the shared one-element flag is set, it also fires OBJECT_DOWNLOAD_PROGRESS
 * once and clears the flag.
 */
package app.crop;

import app.core.EventStringBuilder;

import com.dratazo.sdk.core.ui.manager.UnitManager;

public final class ProgressAnimation extends ModuleLoaderView.FloatCallback {
    public final ModuleDownloadManager target;
    /**
     * A one-element array, so the flag's state is shared with the code that created this callback.
     */
    public final boolean[] progressSent;

    @Override
    public final void onFloat(float f) {
        if (this.progressSent[0]) {
            ((UnitManager) this.target.manager).evaluateScript(EventStringBuilder.build(new StringBuilder("window.core.triggerEvent('"), this.target.proxyId, "', 'OBJECT_DOWNLOAD_PROGRESS')"), null);
            this.progressSent[0] = false;
        }
        this.target.getSyncable().propagateValue("progress", f, false, false);
    }

    public ProgressAnimation(ModuleDownloadManager downloadableObject, boolean[] zArr) {
        this.target = downloadableObject;
        this.progressSent = zArr;
    }
}
