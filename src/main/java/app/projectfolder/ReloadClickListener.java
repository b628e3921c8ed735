/*
 * Click handler for the download-finished notification that reloads the viewer's current
 * publication.
 */
package app.projectfolder;

import android.view.View;

import com.dratazo.sdk.external.PSCViewer;

public final class ReloadClickListener implements View.OnClickListener {
    ReloadClickListener() {}
    public void onClick(View v) {
        PSCViewer.getInstance().reloadCurrentPublication(false);
    }
}
