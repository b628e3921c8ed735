/*
 * Static read helpers over a shared SharedPreferences field that must be assigned first; while it
 * is null, each getter simply returns the supplied default.
 */
package app.sync;

import android.content.SharedPreferences;

public final class Preferences {
    public static SharedPreferences preferences;

    public static Boolean getBoolean(String key, Boolean value) {
        if (preferences != null) {
            return preferences.getBoolean(key, value);
        }
        return value;
    }

    public static String getString(String key, String value) {
        if (preferences != null) {
            return preferences.getString(key, value);
        }
        return value;
    }

}
