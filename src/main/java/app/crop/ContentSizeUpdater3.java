/*
 * When run, hands the stored list to the owner's setContentSize on the main thread through
 * MainThreadExecutor.
 */
package app.crop;

import app.device.MainThreadExecutor;

import java.util.ArrayList;

public final class ContentSizeUpdater3 implements Runnable {

    public final ZoomMapView owner;
    public final ArrayList list;

    public ContentSizeUpdater3(ZoomMapView owner, ArrayList list) {
        this.owner = owner;
        this.list = list;
    }

    @Override
    public final void run() {
        MainThreadExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ContentSizeUpdater3.this.owner.setContentSize(list);
            }
        });
    }
}
