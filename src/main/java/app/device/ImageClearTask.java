/*
 * Runnable that clears the given ImageView through the application-scoped Glide request manager.
 * ImageLoadTask posts it to the main thread when there is no uri to load.
 */
package app.device;

import android.widget.ImageView;

import app.context.AppContext;

public final class ImageClearTask implements Runnable {
    public final ImageView imageView;

    @Override
    public final void run() {
        com.bumptech.glide.RequestManager glideManager = com.bumptech.glide.Glide.with(AppContext.getApplication());
        glideManager.clear(imageView);
    }

    public ImageClearTask(ImageView p_imageView) {
        imageView = p_imageView;
    }
}
