/*
 * A Runnable that stops and releases a VideoObject's video view player, resets that view's state,
 * removes the view, and clears the object's references to the view and player.
 */
package app.crop;

import android.media.MediaPlayer;

import com.dratazo.sdk.core.ui.vendor.mediacontroller.PSCPandaVideoView;

public final class VideoViewReleaser implements Runnable {
    public final VideoObject videoObject;

    public VideoViewReleaser(VideoObject videoObject) {
        this.videoObject = videoObject;
    }

    @Override
    public final void run() {
        PSCPandaVideoView pSCPandaVideoView = this.videoObject.videoView;
        if (pSCPandaVideoView != null) {
            MediaPlayer mediaPlayer = pSCPandaVideoView.mediaPlayer;
            if (mediaPlayer != null) {
                // Resets both state fields to 0 and turns off keep-screen-on once the player is
                // released.
                mediaPlayer.stop();
                pSCPandaVideoView.mediaPlayer.release();
                pSCPandaVideoView.mediaPlayer = null;
                pSCPandaVideoView.setKeepScreenOn(false);
                pSCPandaVideoView.currentState = 0;
                pSCPandaVideoView.targetState = 0;
            }
            VideoObject videoObject = this.videoObject;
            videoObject.removeView(videoObject.videoView);
        }
        // The references are cleared even when no video view existed.
        VideoObject videoObject2 = this.videoObject;
        videoObject2.videoView = null;
        videoObject2.mediaPlayer = null;
    }
}
