/*
 * ShadowLayout subclass whose updateProperties override ignores every property map it receives.
 */
package app.crop;

import android.content.Context;

import java.util.Map;

public class BasicItemView extends ShadowLayout {

    public BasicItemView(Context context) {
        super(context);
    }

    public void updateProperties(Map properties) {

    }
}
