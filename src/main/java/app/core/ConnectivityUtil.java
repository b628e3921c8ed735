/*
 * Reports whether the active network is connected, using the ConnectivityManager of the
 * application context. isOnline performs the same check.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.context.AppContext;

/** Whether the device has a connected network. */
public final class ConnectivityUtil {

    public static boolean isConnected() {
        Context context = AppContext.getContext();
        // Before the application is set there is no context, and the answer is false.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network also counts as not connected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isOnline() {
        return isConnected();
    }
}
