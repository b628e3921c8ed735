package detection;

import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows a debug image of the matches over the overview, in place of the previous one. Runs on the
 * main thread.
 */
public final class OverlayUpdater implements Runnable {
    public final ViewGroup layout;
    public final ImageView image;

    public OverlayUpdater(ViewGroup layout, ImageView image) {
        this.layout = layout;
        this.image = image;
    }

    @Override
    public final void run() {
        for (int i = layout.getChildCount() - 1; i >= 0; i--) {
            if (layout.getChildAt(i) instanceof ImageView) layout.removeViewAt(i);
        }
        layout.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
