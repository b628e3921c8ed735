package app.crop;

import android.content.Context;

/**
 * Has no behaviour of its own beyond BaseWidget.
 */
public final class PlaceholderObject extends BaseWidget {
    public PlaceholderObject(Context context) {
        super(context);
    }
}
