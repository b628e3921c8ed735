/*
 * Finishes whichever video activity is currently stored in the static current field, and does
 * nothing when none is set.
 */
package app.crop;

import android.app.Activity;

import com.dratazo.sdk.core.ui.activity.video.PSCVideoViewActivity;

public final class CloseVideoActivityTask implements Runnable {
    @Override
    public final void run() {
        Activity activity = PSCVideoViewActivity.current;
        if (activity != null) {
            activity.finish();
        }
    }
}
