/*
 * Covers a map widget with a full-size GestureBlockingView overlay and stores it in mapView, where
 * RemoveScrollLayerTask later finds it. The overlay has its scroll bars disabled, and the widget's
 * own background is set to 0, fully transparent.
 */
package app.crop;

import android.widget.RelativeLayout;

import view.gesture.GestureBlockingView;

public final class ShowScrollLayerTask implements Runnable {
    public final MapWidget target;

    public ShowScrollLayerTask(MapWidget target) {
        this.target = target;
    }

    @Override
    public final void run() {
        MapWidget target = this.target;
        target.mapView = new GestureBlockingView(target.getContext());
        target.mapView.setVerticalScrollBarEnabled(false);
        target.mapView.setHorizontalScrollBarEnabled(false);
        target.mapView.setBackgroundColor(33554431);
        target.setBackgroundColor(0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        target.addView(target.mapView, params);
    }
}
