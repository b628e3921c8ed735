/*
 * Handler that redraws a map view on request: a message with what 0 invalidates the target, and
 * other codes are ignored. The constructor accepts a GestureBlockingView and stores it as a
 * MapView.
 */
package app.view;

import android.os.Handler;
import android.os.Message;

import map.MapView;

import view.gesture.GestureBlockingView;

public final class InvalidateHandler extends Handler {
    public final MapView target;

    public InvalidateHandler(GestureBlockingView mapview) {
        this.target = mapview;
    }

    @Override
    public final void handleMessage(final Message msg) {
        switch (msg.what) {
            case 0:
                target.invalidate();
                break;
        }
    }

}
