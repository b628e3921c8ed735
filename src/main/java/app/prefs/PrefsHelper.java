/*
 * Reads and writes string values in the app's private SharedPreferences file named prefs, looked
 * up through the application on every call.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.context.AppContext;

/** String preferences of the app (auth tokens), in one SharedPreferences file. */
public final class PrefsHelper {

    private static SharedPreferences prefs() {
        return AppContext.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        // apply writes to disk in the background, but getString sees the new value at once.
        prefs().edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        // Null when the key was never stored or has been removed.
        return prefs().getString(key, null);
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
