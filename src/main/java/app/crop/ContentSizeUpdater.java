/*
 * Wraps a list of content sizes in a Runnable that hands it to SnapScrollLayout.setContentSize
 * when run.
 */
package app.crop;

import java.util.ArrayList;

public final class ContentSizeUpdater implements Runnable {
    public final SnapScrollLayout layout;
    public final ArrayList contentSizes;

    public ContentSizeUpdater(SnapScrollLayout snapScrollLayout, ArrayList arrayList) {
        this.layout = snapScrollLayout;
        this.contentSizes = arrayList;
    }

    @Override
    public final void run() {
        this.layout.setContentSize(this.contentSizes);
    }
}
