package app.crop;

import android.content.Context;

/**
 * Has no behaviour of its own beyond BaseView.
 */
public final class PlaceholderObject extends BaseView {
    public PlaceholderObject(Context context) {
        super(context);
    }
}
