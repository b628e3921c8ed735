// Stand-in for the material-dialogs 0.9 library's action-text colour helper (that build needs the
// old support library): the colour, faded when the button is disabled.
package colors;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;

public final class ColorStateLists {

    public static ColorStateList fromColor(Context context, int color) {
        int disabled = Color.argb(Math.round(Color.alpha(color) * 0.4f), Color.red(color), Color.green(color), Color.blue(color));
        return new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{disabled, color});
    }
}
