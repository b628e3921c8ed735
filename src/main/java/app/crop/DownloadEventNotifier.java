/*
 * A Runnable that fires OBJECT_DOWNLOAD_COMPLETE and then OBJECT_DOWNLOADED for the target's
 * proxy, through its manager.
 */
package app.crop;

import app.core.EventStringBuilder;

import com.dratazo.sdk.core.ui.manager.UnitManager;

public final class DownloadEventNotifier implements Runnable {
    public final ModuleDownloadManager target;

    @Override
    public final void run() {
        ((UnitManager) this.target.manager).evaluateScript(EventStringBuilder.build(new StringBuilder("window.core.triggerEvent('"), this.target.proxyId,
                "', 'OBJECT_DOWNLOAD_COMPLETE')"), null);
        ((UnitManager) this.target.manager).evaluateScript(EventStringBuilder.build(new StringBuilder("window.core.triggerEvent('"), this.target.proxyId,
                "', 'OBJECT_DOWNLOADED')"), null);
    }

    public DownloadEventNotifier(ModuleDownloadManager downloadableObject) {
        this.target = downloadableObject;
    }
}
