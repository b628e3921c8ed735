/*
 * Reads the context, message, badge and label options, encodes the context with JsonUtil when it
 * is non-null, and fetches the ErrorReporter logger.
 */
package app.crop;

import android.content.Context;

import app.device.JsonUtil;
import reporting.ErrorReporter;

import java.util.Map;

public final class NotificationHelper extends BaseWidget {

    /**
     * options must be non-null, and "message" must be a String or null.
     */
    public static void showNotification(Map options) {
        Object context = options.get("context");
        String message = (String) options.get("message");
        if (context != null) {
            JsonUtil.encode(context, null);
        }

        ErrorReporter.getLogger();
        options.get("badge");
        options.get("label");
    }

    public NotificationHelper(Context context) {
        super(context);
    }
}
