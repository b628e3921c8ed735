/*
 * Builds and starts a Glide bitmap request for an image described by a params map. The request's
 * size is kept within the device texture limit and its priority comes from the app's Priority.
 * With a uri, run maps the priority, downscales when needed, and attaches a listener that reports
 * to the ImageLoadCallback. It then resolves the uri to a local or cached path and posts the into
 * call to the main thread. Without params or a uri, it clears the target on the main thread and
 * reports a null bitmap.
 */
package app.device;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.webkit.URLUtil;
import android.widget.ImageView;

import app.context.AppContext;
import element.Priority;
import reporting.ErrorReporter;
import app.crop.ImageLoadCallback;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import app.crop.ShadowLayout;

import java.util.ArrayList;
import java.util.Map;

public final class ImageLoadTask implements Runnable {
    /**
     * Keys read: uri (String), external and local (Boolean).
     */
    public final Map params;
    public final Priority priority;
    public final int width;
    public final int height;
    public final ImageLoadListener callback;
    public final ImageView target;

    @Override
    public final void run() {
        if(params != null && params.get("uri") != null) {
            com.bumptech.glide.RequestManager glideManager = com.bumptech.glide.Glide.with(AppContext.getApplication());
            com.bumptech.glide.RequestBuilder baseRequest = glideManager.asBitmap();

            BaseRequestOptions<RequestOptions> rawOptions = new RequestOptions();

            com.bumptech.glide.Priority glidePriority = com.bumptech.glide.Priority.NORMAL;
            // Priorities not listed, including NORMAL, map to Glide's NORMAL. priority must be
            // non-null, or the switch throws.
            switch(priority) {
                case IMMEDIATE:
                    glidePriority = com.bumptech.glide.Priority.IMMEDIATE;
                    break;
                case HIGH:
                    glidePriority = com.bumptech.glide.Priority.HIGH;
                    break;
                case LOW:
                    glidePriority = com.bumptech.glide.Priority.LOW;
                    break;
            }
            BaseRequestOptions<RequestOptions> options = rawOptions.priority(glidePriority);
            // Downscale images that exceed the largest texture the GPU supports, keeping the aspect ratio
            if (width > DeviceInfo.getMaxTextureSize() || height > DeviceInfo.getMaxTextureSize()) {
                Point resizePoint = null;
                int width_ = width;
                int height_ = height;

                int texMaxSize = DeviceInfo.getMaxTextureSize();
                if (width_ > texMaxSize || height_ > texMaxSize) {
                    // The longer side is clamped to the limit, and the other side is scaled by the
                    // same ratio. Example: 8000x4000 with a 4096 limit gives a ratio of 1.953 and
                    // an override of 4096x2048. 3000x6000 gives 2048x4096, and a square image
                    // takes the height branch.
                    if (width_ > height_) {
                        float ratio = (float)width_ / (float)texMaxSize;
                        resizePoint = new Point(texMaxSize, (int)((float)height_ / ratio));
                    } else {
                        float ratio = (float)height_ / (float)texMaxSize;
                        resizePoint = new Point((int)((float)width_ / ratio), texMaxSize);
                    }
                }

                if(resizePoint != null) {
                    options = options.override(resizePoint.x, resizePoint.y);
                }
            }
            // apply returns the builder carrying these options, and the listener and load below
            // are added to that same builder.
            final com.bumptech.glide.RequestBuilder request = baseRequest.apply(options);

            if(callback != null) {
                RequestListener requestListener = new RequestListener<Bitmap>() {
                    @Override
                    public final boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        ImageLoadCallback loadCallback = (ImageLoadCallback) callback;
                        ErrorReporter.getInstance().getClass();
                        loadCallback.task.owner.getProxyId();
                        loadCallback.task.owner.source.get("uri");
                        // On failure, the owning layout is updated with false and its own update
                        // mode when canAllocate refuses even a zero-byte IMMEDIATE request. That
                        // happens when free memory is below the system threshold or the pending
                        // total is over its cap.
                        if(!DeviceInfo.canAllocate(0L, Priority.IMMEDIATE)) {
                            ShadowLayout layout = loadCallback.task.owner;
                            layout.applyUpdate(false, layout.updateMode);
                        }
                        // loadFailed is set whether or not that update ran.
                        loadCallback.task.owner.loadFailed = true;
                        // Returning false lets Glide continue with its usual failure handling for
                        // the target.
                        return false;
                    }

                    @Override
                    public final boolean onResourceReady(Bitmap p_resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        ((ImageLoadCallback) callback).onImageLoaded(p_resource, dataSource);
                        // Returning false lets Glide still set the bitmap on the target after the
                        // callback has received it.
                        return false;
                    }
                };

                request.listener(requestListener);
            }

            Object external = params.get("external");
            Object localVal = params.get("local");
            String uri = (String) params.get("uri");

            // There are three cases. If external is true, the uri is kept as given. If local is
            // true and the uri is not a valid URL, it is prefixed with the files directory path.
            // Everything else becomes the hashed cache path from AssetFiles. Example: local true
            // and uri /img/a.png loads the files directory path followed by /img/a.png.
            if(external == null || !(Boolean)external) {
                if (localVal != null && (Boolean) localVal && !URLUtil.isValidUrl(uri)) {
                    uri = FileUtils.getFilesDirPath() + uri;
                } else {
                    uri = AssetFiles.getCachedPath(uri);
                }
            }

            // The load and listener are set up on the current thread, while into, which binds the
            // request to a view, is posted to the main thread.
            request.load(uri);
            MainThreadExecutor.runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    request.into(target);
                }
            });
        } else {
            // target and callback are each optional here. The callback receives null for both the
            // bitmap and the data source.
            if(target != null) {
                MainThreadExecutor.runOnMainThread(new ImageClearTask(target));
            }

            if(callback != null) {
                ((ImageLoadCallback) callback).onImageLoaded(null, null);
            }
        }
    }

    public ImageLoadTask(int width, int height, ImageView target, Priority priority, ImageLoadCallback callback, Map params) {
        this.params = params;
        this.priority = priority;
        this.width = width;
        this.height = height;
        this.callback = callback;
        this.target = target;
    }
}
