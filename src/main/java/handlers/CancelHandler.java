package handlers;

import android.app.Activity;
import android.content.Context;

import com.dratazo.viewer.application.Application;

/**
 * Cancel of the loading screen's error dialog: closes the screen it was shown over.
 */
public final class CancelHandler implements Runnable {

    @Override
    public void run() {
        Context context = Application.instance.getCurrentContext();
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
