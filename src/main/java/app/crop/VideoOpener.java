/*
 * Opens the full-screen video activity for the owner's resource path and then fires OBJECT_OPENED
 * for the owner through the unit manager.
 */
package app.crop;

import android.content.Intent;

import app.activity.BaseActivity;
import app.device.ActivityHelper;
import com.dratazo.sdk.core.ui.activity.video.PSCVideoViewActivity;
import com.dratazo.sdk.core.ui.manager.UnitManager;

public final class VideoOpener implements Runnable {

    public final VideoView owner;

    public VideoOpener(VideoView owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Does nothing when no project activity is available.
        BaseActivity activity = ActivityHelper.getProjectActivity();
        if (activity != null) {
            // Starts the activity only while PSCVideoViewActivity.current is null, so a run at
            // that point opens no second screen.
            if (PSCVideoViewActivity.current == null) {
                Intent intent = new Intent(activity, PSCVideoViewActivity.class);
                intent.putExtra(PSCVideoViewActivity.EXTRA_URL, this.owner.resourcesPath);
                activity.startActivityForResult(intent, 0);
                StringBuilder script = new StringBuilder();
                script.append("window.core.triggerEvent('");
                script.append(this.owner.proxyId);
                script.append("', 'OBJECT_OPENED')");
                ((UnitManager) this.owner.manager).evaluateScript(script.toString(), null);
            }
        }
    }
}
