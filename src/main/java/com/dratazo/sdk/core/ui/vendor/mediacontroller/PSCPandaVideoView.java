package com.dratazo.sdk.core.ui.vendor.mediacontroller;

import android.content.Context;
import android.util.AttributeSet;

import com.malmstein.fenster.view.FensterVideoView;

import app.crop.VideoObject;

public class PSCPandaVideoView extends FensterVideoView {

    public PSCPandaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Tells pause() and start() the VideoObject whose state they mirror.
     */
    public ControlsListener controlsListener = null;

    public interface ControlsListener {
        VideoObject getVideoObject();
    }


    /**
     * The view pauses first, then the state is mirrored into the VideoObject. With no listener,
     * only the view pauses.
     */
    @Override
    public final void pause() {
        super.pause();
        if (null != controlsListener) {
            VideoObject videoObject = controlsListener.getVideoObject();
            videoObject.stop(true, false, false);
        }
    }

    @Override
    public final void start() {
        super.start();
        if (null != controlsListener) {
            VideoObject videoObject = controlsListener.getVideoObject();
            videoObject.play(true);
        }
    }

    /**
     * Play and pause asked by the VideoObject itself, which reports them: nothing is mirrored, so
     * its events are not sent twice.
     */
    public final void startSilently() {
        super.start();
    }

    public final void pauseSilently() {
        super.pause();
    }

    public void setOnControlsListener(ControlsListener controlsListener) {
        this.controlsListener = controlsListener;
    }

}
