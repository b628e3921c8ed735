/*
 * Layout whose content view is the unit registered as "overview" in the unit manager. When user
 * interaction is off, it refuses every touch before children see it.
 */
package app.crop;

import android.content.Context;
import android.view.MotionEvent;

import com.dratazo.sdk.core.ui.manager.UnitManager;

public final class OverviewView extends ShadowLayout {

    @Override
    public ShadowLayout getContentView() {
        return (ShadowLayout) ((UnitManager) this.manager).getUnit("overview");
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        return !this.getUserInteraction() ? false : super.dispatchTouchEvent(event);
    }

    public OverviewView(Context context) {
        super(context);
    }
}
