/*
 * Paint preset with antialiasing, dithering and bitmap filtering, used for background fills.
 */
package app.crop;

import android.graphics.Paint;

final class FillPaint extends Paint {
    public FillPaint() {
        super(Paint.ANTI_ALIAS_FLAG);
        setDither(true);
        setFilterBitmap(true);
    }
}
