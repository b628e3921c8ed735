/*
 * Thin static wrappers over android.util.Log; debug and warn take the caller's tag, while info
 * logs under the fixed tag PSC.
 */
package app.log;

import android.util.Log;

/** The app's debug log, on android.util.Log. */
public final class Logger {
    private static final String TAG = "PSC";

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
