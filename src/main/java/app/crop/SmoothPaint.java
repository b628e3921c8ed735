/*
 * Antialiased, dithered, bitmap-filtering paint that ShadowLayout uses to draw shadows.
 */
package app.crop;

import android.graphics.Paint;

final class SmoothPaint extends Paint {
    public SmoothPaint() {
        super(Paint.ANTI_ALIAS_FLAG);
        setDither(true);
        setFilterBitmap(true);
    }
}
