/*
 * Relaunches the launcher with whatever channel the viewer holds when it runs, passing false.
 * PublicationsUpdateCallback hands it to UpdateDialog alongside the cancel action.
 */
package app.sync;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.launch.LauncherActivity;

public final class LauncherRefreshTask implements Runnable {

    public LauncherRefreshTask() {
    }

    @Override
    public void run() {
        PSCChannel newChannel = PSCViewer.getInstance().getCurrentChannel();
        LauncherActivity.launchWithChannel(newChannel, false);
    }

}
