/*
 * Runnable that, when run, passes the list it was built with to the ZoomMapView's setContentSize,
 * so the call can be queued and run later.
 */
package app.crop;

import java.util.ArrayList;

public final class ContentSizeUpdater4 implements Runnable {
    public final ZoomMapView contentView;
    public final ArrayList contentSize;

    public ContentSizeUpdater4(ZoomMapView contentScroll, ArrayList contentSize) {
        this.contentView = contentScroll;
        this.contentSize = contentSize;
    }

    @Override
    public final void run() {
        contentView.setContentSize(contentSize);
    }
}
