/*
 * Rebuilds the drawer toggle's icon from the menu drawable, coloured with the appearance's
 * SECONDARY colour. It then invalidates the options menu so the menu is created again.
 */
package tasks;

import android.graphics.drawable.Drawable;

import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.viewer.activity.publications.PublicationsActivity;

import appearance.AppearanceManager;

/**
 * Tints the drawer button again with the current appearance colour and has the menu icons
 * tinted again.
 */
public final class ActivityContentTask implements Runnable {

    public final PublicationsActivity activity;

    public ActivityContentTask(PublicationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // With no drawer toggle, only the menu is refreshed.
        if (activity.drawerToggle != null) {
            Drawable burgerIcon = PSCHelper.RESOURCE().getDrawable(com.dratazo.resources.R.drawable.app_bar_icon_menu24dp, true);
            burgerIcon = PSCHelper.RESOURCE().colorDrawable(burgerIcon, AppearanceManager.getInstance().getColor(AppearanceManager.ColorRole.SECONDARY));
            activity.drawerToggle.setHomeAsUpIndicator(burgerIcon);
        }
        // invalidateOptionsMenu makes the activity build its menu again, which is where the icons
        // get tinted anew.
        activity.invalidateOptionsMenu();
    }
}
