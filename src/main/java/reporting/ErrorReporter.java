package reporting;

import android.util.Log;

import app.log.Logger;

/**
 * The app's error sink: reports go to android.util.Log under one tag.
 */
public final class ErrorReporter {
    private static final String TAG = "ErrorReporter";
    private static final ErrorReporter INSTANCE = new ErrorReporter();
    private static final Logger LOGGER = new Logger();

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    public static ErrorReporter defaultReporter() {
        return INSTANCE;
    }

    /** Logs that the caller met a value it cannot use. */
    public static void report() {
        Log.w(TAG, "Invalid value reported", new Throwable());
    }

    public void reportError(Throwable error) {
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }
}
