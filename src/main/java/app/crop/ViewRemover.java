/*
 * Removes the FrameSequenceView's frame renderer view and clears the field, so running it again
 * does nothing.
 */
package app.crop;

import android.view.View;

import frames.FrameRenderer;

public final class ViewRemover implements Runnable {
    public final FrameSequenceView frameSequenceView;

    public ViewRemover(FrameSequenceView frameSequenceView) {
        this.frameSequenceView = frameSequenceView;
    }

    @Override
    public final void run() {
        FrameSequenceView frameSequenceView = this.frameSequenceView;
        FrameRenderer renderer = frameSequenceView.frameRenderer;
        if (renderer != null) {
            frameSequenceView.removeView((View) renderer);
            this.frameSequenceView.frameRenderer = null;
        }
    }
}
