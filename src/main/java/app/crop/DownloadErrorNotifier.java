/*
 * Runnable that asks the download manager's unit manager to evaluate a script firing
 * OBJECT_DOWNLOAD_ERROR on the manager's proxy id; ModuleDownloadManager.download passes it to the
 * download task as its error callback.
 */
package app.crop;

import app.core.EventStringBuilder;
import com.dratazo.sdk.core.ui.manager.UnitManager;

public final class DownloadErrorNotifier implements Runnable {
    public final ModuleDownloadManager downloader;

    @Override
    public final void run() {
        ((UnitManager)downloader.manager).evaluateScript(EventStringBuilder.concat(new StringBuilder("window.core.triggerEvent('"), downloader.proxyId, "', 'OBJECT_DOWNLOAD_ERROR')"), null);
    }

    public DownloadErrorNotifier(final ModuleDownloadManager modules) {
        super();
        downloader = modules;
    }
}
