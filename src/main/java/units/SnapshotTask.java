package units;

import app.crop.ScreenshotCapture;

/**
 * The screenshot unit's capture, run on the main thread.
 */
public final class SnapshotTask implements Runnable {
    public final ScreenshotCapture view;

    public SnapshotTask(ScreenshotCapture view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.capture();
    }
}
