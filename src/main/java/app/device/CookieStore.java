/*
 * Reads and writes named strings in the private "cookies" preferences file; setCookie and
 * getString are aliases of set and read.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import app.context.AppContext;

/**
 * The app's persistent cookie values (current channel, session cookie, device token), kept in
 * one SharedPreferences file.
 */
public final class CookieStore {

    private static SharedPreferences prefs() {
        return AppContext.getApplication().getSharedPreferences("cookies", Context.MODE_PRIVATE);
    }

    public static void set(String name, String value) {
        // apply writes to disk in the background, and the new value can be read at once.
        prefs().edit().putString(name, value).apply();
    }

    public static void setCookie(String name, String value) {
        set(name, value);
    }

    public static String read(String name) {
        // Null when the name was never set or has been removed.
        return prefs().getString(name, null);
    }

    public static String getString(String name) {
        return read(name);
    }

    public static void remove(String name) {
        prefs().edit().remove(name).apply();
    }
}
