package app.config;

import android.app.Application;

import app.context.AppContext;

/**
 * The app's string settings, read by name from the string resources (res/values/settings.xml).
 */
public final class AppConfig {

    /** The named setting, or null when there is none or no application yet. */
    public static String getString(String name) {
        Application application = AppContext.getApplication();
        if (application == null) {
            return null;
        }
        int id = application.getResources().getIdentifier(name, "string", application.getPackageName());
        return id == 0 ? null : application.getString(id);
    }
}
