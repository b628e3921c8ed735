/*
 * A Runnable that builds the video view for its VideoObject owner and installs a controls listener
 * that returns that owner. It then adds the view to the owner, sized from videoSize or filling the
 * parent.
 */
package app.crop;

import android.widget.FrameLayout;

import com.dratazo.sdk.core.ui.vendor.mediacontroller.PSCPandaVideoView;

public final class VideoViewInitializer implements Runnable {
    public final VideoObject owner;

    public VideoViewInitializer(final VideoObject owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.videoView = new PSCPandaVideoView(this.owner.getContext(), null);
        // A pivot at (0, 0) makes scaling anchor at the top-left corner.
        this.owner.videoView.setPivotX(0.0f);
        this.owner.videoView.setPivotY(0.0f);
        this.owner.videoView.setOnControlsListener(new PSCPandaVideoView.ControlsListener() {
            @Override
            public VideoObject getVideoObject() {
                return owner;
            }
        });
        FrameLayout.LayoutParams layoutParams;
        // videoSize must hold numeric width and height entries, used as pixel sizes; otherwise -1
        // by -1 means MATCH_PARENT in both directions.
        if (this.owner.videoSize != null) {
            layoutParams = new FrameLayout.LayoutParams(((Number) this.owner.videoSize.get("width")).intValue(), ((Number) this.owner.videoSize.get("height")).intValue());
        }
        else {
            layoutParams = new FrameLayout.LayoutParams(-1, -1);
        }
        this.owner.addView(this.owner.videoView, layoutParams);
    }
}
