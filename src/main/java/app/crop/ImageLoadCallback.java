/*
 * Receives the result of a background image load for an ImageCropView and reports it through
 * applyUpdate. A bitmap not served from Glide's memory cache is measured first. If DeviceInfo says
 * that many bytes can't be allocated at the view's update mode, the world view gets a memory
 * warning and the update is reported as failed. Otherwise it is reported as successful.
 */
package app.crop;

import android.graphics.Bitmap;

import app.device.ImageLoadListener;
import app.device.DeviceInfo;
import com.bumptech.glide.load.DataSource;
import app.log.Logger;
import reporting.ErrorReporter;

public final class ImageLoadCallback implements ImageLoadListener {
    public final ImageLoadTask task;

    public final void onImageLoaded(Bitmap bitmap, DataSource from) {
        Logger logger = ErrorReporter.getLogger();
        String proxyId = task.owner.getProxyId();
        Object uri = task.owner.source.get("uri");
        long bitmapSize = 0;
        // Memory-cache hits keep a size of 0, so they are checked as needing no new memory.
        if(bitmap!=null && !from.equals(DataSource.MEMORY_CACHE)) {
            try {
                bitmapSize = bitmap.getAllocationByteCount();
            } catch(NullPointerException e) {
                // fall back to an estimate from the row size
                bitmapSize = bitmap.getRowBytes() * bitmap.getHeight();
            }
        }
        // A null bitmap skips the check and is reported as a success.
        if (bitmap != null && !DeviceInfo.canAllocate(bitmapSize, task.owner.updateMode)) {
            if(task.owner.worldView != null) {
                task.owner.worldView.setMemoryWarning(true);
            }
            task.owner.applyUpdate(false, task.owner.updateMode);
        } else {
            task.owner.applyUpdate(true, task.owner.updateMode);
        }
    }

    public ImageLoadCallback(ImageLoadTask t) {
        task = t;
    }
}
