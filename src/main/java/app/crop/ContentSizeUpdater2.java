/*
 * Sets a SnapScrollLayout's content size to a two-element list: the larger of the two widths, then
 * the larger of the two heights.
 */
package app.crop;

import java.util.ArrayList;

public final class ContentSizeUpdater2 implements Runnable {
    public final int firstWidth;
    public final int secondWidth;
    public final SnapScrollLayout layout;
    public final int firstHeight;
    public final int secondHeight;

    public ContentSizeUpdater2(SnapScrollLayout layout, int firstWidth, int secondWidth, int firstHeight, int secondHeight) {
        this.layout = layout;
        this.firstWidth = firstWidth;
        this.secondWidth = secondWidth;
        this.firstHeight = firstHeight;
        this.secondHeight = secondHeight;
    }

    @Override
    public final void run() {
        SnapScrollLayout snapScrollLayout = this.layout;
        int widthA = this.firstWidth;
        int widthB = this.secondWidth;
        int heightA = this.firstHeight;
        int heightB = this.secondHeight;
        ArrayList arrayList = new ArrayList();
        // For example, widths 300 and 500 with heights 800 and 600 give the list [500, 800].
        arrayList.add(Integer.valueOf(Math.max(widthA, widthB)));
        arrayList.add(Integer.valueOf(Math.max(heightA, heightB)));
        snapScrollLayout.setContentSize(arrayList);
    }
}
