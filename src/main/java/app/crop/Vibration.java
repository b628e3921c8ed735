/*
 * Plays a vibration pattern once from a comma-separated list of millisecond durations, or does
 * nothing when the device has no vibrator.
 */
package app.crop;

import android.content.Context;
import android.os.Vibrator;

import app.context.AppContext;

public final class Vibration extends BaseWidget {
    public Vibration(Context context) {
        super(context);
    }

    public static void vibrate(String pattern) {
        Vibrator android = (Vibrator) AppContext.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        if (android != null && android.hasVibrator()) {
            String[] pats = pattern.split(",");
            // A zero delay is prepended, so "200,100" becomes {0,200,100}: vibrate 200, then pause
            // 100. Entries with spaces or non-digits throw NumberFormatException.
            long[] longs = new long[pats.length + 1];
            longs[0] = 0;
            int i = 1;
            for (String s : pats) {
                longs[i++] = Long.parseLong(s);
            }
            android.vibrate(longs, -1);
        }
    }
}
