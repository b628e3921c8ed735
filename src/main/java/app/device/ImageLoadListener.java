package app.device;

import android.graphics.Bitmap;

import com.bumptech.glide.load.DataSource;

/** Told when ImageLoadTask has a bitmap (null when there is no source) and where it came from. */
public interface ImageLoadListener {
    void onImageLoaded(Bitmap bitmap, DataSource from);
}
