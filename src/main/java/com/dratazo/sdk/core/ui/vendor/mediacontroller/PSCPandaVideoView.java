package com.dratazo.sdk.core.ui.vendor.mediacontroller;

import android.content.Context;
import android.util.AttributeSet;

import com.malmstein.fenster.view.FensterVideoView;

import crop.VideoComponent;
import app.crop.VideoObject;

public class PSCPandaVideoView extends FensterVideoView {

    public PSCPandaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * The value must be a VideoComponent.ControlsHandler. pause() and start() cast it, and any
     * other implementation throws ClassCastException.
     */
    public ControlsListener controlsListener = null;

    public interface ControlsListener {
    }


    /**
     * The view pauses first, then the state is mirrored into the VideoObject. With no listener,
     * only the view pauses.
     */
    @Override
    public final void pause() {
        super.pause();
        if (null != controlsListener) {
            VideoObject videoObject = ((VideoComponent.ControlsHandler) controlsListener).owner.videoObject;
            videoObject.stop(true, false, false);
        }
    }

    @Override
    public final void start() {
        super.start();
        if (null != controlsListener) {
            VideoObject videoObject = ((VideoComponent.ControlsHandler) controlsListener).owner.videoObject;
            videoObject.play(true);
        }
    }

    public void setOnControlsListener(ControlsListener controlsListener) {
        this.controlsListener = controlsListener;
    }

}
