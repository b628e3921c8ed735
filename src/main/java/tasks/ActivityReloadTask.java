package tasks;

import androidx.drawerlayout.widget.DrawerLayout;

import com.dratazo.viewer.activity.publications.PublicationsActivity;

/**
 * Before the list reloads for the current channel: closes the drawer and shows the content again.
 */
public final class ActivityReloadTask implements Runnable {

    public final PublicationsActivity activity;

    public ActivityReloadTask(PublicationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DrawerLayout drawer = activity.findViewById(com.dratazo.resources.R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawers();
        }
        new ActivityContentTask(activity).run();
    }
}
