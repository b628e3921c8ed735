package app.listener;

import frames.Frame;

/**
 * A unit fed with the camera's preview frames.
 */
public interface FrameCallbackSetter {
    void setFrameCallback(Frame frame);
}
