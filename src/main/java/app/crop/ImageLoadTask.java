/*
 * Runnable that reads an ImageCropView's image view, source, transform size and update mode, then
 * queues app.device.ImageLoadTask in the background with an ImageLoadCallback; it does nothing if
 * the image view is null when it runs.
 */
package app.crop;

import app.device.MainThreadExecutor;
import element.Priority;

import android.widget.ImageView;

import java.util.Map;

public final class ImageLoadTask implements Runnable {
    public final ImageCropView owner;

    @Override
    public final void run() {
        ImageView imageView = owner.imageView;
        Map source = owner.source;
        // The size is read when the task runs, not when it is created, so a transform applied in
        // between is used.
        int width = owner.getTransformWidth();
        int height = owner.getTransformHeight();
        ImageLoadCallback callback = new ImageLoadCallback(this);
        Priority priority = owner.updateMode;

        if(imageView != null) {
            MainThreadExecutor.runInBackground(new app.device.ImageLoadTask(width, height, imageView, priority, callback, source));
        }
    }

    public ImageLoadTask(ImageCropView v) {
        owner = v;
    }
}
