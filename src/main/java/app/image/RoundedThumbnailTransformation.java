/*
 * Draws a source bitmap into a bitmap of the same size with rounded corners, over a fill of the
 * configured colour. Its key joins the pixel radius and the colour string, and equality, hash code
 * and the disk cache key all come from that key.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation: the image with rounded corners (radius in dp) over a background colour.
 */
public final class RoundedThumbnailTransformation extends BitmapTransformation {

    public final float radius;
    public final String color;

    public RoundedThumbnailTransformation(Context context, int radius, String color) {
        // dp to pixels, e.g. 8 at density 2 gives 16.0.
        this.radius = radius * context.getResources().getDisplayMetrics().density;
        this.color = color;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Sized to the source bitmap, not to outWidth and outHeight.
        Bitmap result = pool.get(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);
        Canvas canvas = new Canvas(result);
        RectF rect = new RectF(0, 0, toTransform.getWidth(), toTransform.getHeight());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor(color));
        // The plain colour fill goes first, so transparent pixels of the image show that colour.
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The same paint now fills the rounded shape with the image.
        canvas.drawRoundRect(rect, radius, radius, paint);
        return result;
    }

    public String key() {
        return "RoundedThumbnailTransformation" + radius + color;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(key().getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        // Two transformations with the same radius and colour are equal, so Glide can reuse their
        // cached results.
        return o instanceof RoundedThumbnailTransformation && ((RoundedThumbnailTransformation) o).key().equals(key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }
}
