/*
 * WebWidget subclass that adds nothing beyond a constructor forwarding the Context.
 */
package app.crop;

import android.content.Context;

public final class PlainLayout extends WebWidget {
    public PlainLayout(Context context) {
        super(context);
    }
}
