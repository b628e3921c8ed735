package com.dratazo.sdk.core.ui.activity.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import app.activity.BaseActivity;

/**
 * Plays the full-screen video unit's file (extra EXTRA_VideoViewActivityUrl) with its controls,
 * and closes at the end. `current` is the one showing, so the unit opens one at a time and can
 * close it.
 */
public class PSCVideoViewActivity extends BaseActivity {
    public static final String EXTRA_URL = "EXTRA_VideoViewActivityUrl";

    public static PSCVideoViewActivity current = null;

    public VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        videoView = new VideoView(this);
        setContentView(videoView);
        MediaController controls = new MediaController(this);
        controls.setAnchorView(videoView);
        videoView.setMediaController(controls);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url == null) {
            finish();
            return;
        }
        videoView.setVideoURI(url.contains("://") ? Uri.parse(url) : Uri.fromFile(new java.io.File(url)));
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }
}
