/*
 * StackLayerView that reports every touch event as handled once readyToDraw is set; before that it
 * returns the base answer. The base handler runs in both cases.
 */
package app.crop;

import android.content.Context;
import android.view.MotionEvent;

public final class TouchConsumingView extends StackLayerView {

    public TouchConsumingView(Context context) {
        super(context);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        boolean isTouchEnable = super.onTouchEvent(motionEvent);
        return readyToDraw ? true : isTouchEnable;
    }
}
