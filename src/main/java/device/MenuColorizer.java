/*
 * Recolours the icon and title of each top-level item of a menu with one colour; submenu items are
 * not visited.
 */
package device;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tints a menu's icons and titles with one colour.
 */
public final class MenuColorizer {

    public static void colorMenu(Activity activity, Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                // mutate() comes first so that the tint does not change drawable state shared with
                // other users of the same resource; the wrapped copy is then set back on the item.
                icon = DrawableCompat.wrap(icon.mutate());
                DrawableCompat.setTint(icon, color);
                item.setIcon(icon);
            }
            if (item.getTitle() != null) {
                // One span over the whole title keeps its text but replaces the colour it is shown
                // in.
                SpannableString title = new SpannableString(item.getTitle());
                title.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                item.setTitle(title);
            }
        }
    }
}
