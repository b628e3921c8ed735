// Stand-in for the legacy Mapbox Android SDK's GeometryMath (the SDK is not served here).
package map;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public final class GeometryMath {
    /** The rect holding `rect` turned by `degrees` about (centerX, centerY). */
    public static Rect getBoundingBoxForRotatedRect(Rect rect, float centerX, float centerY, float degrees, Rect out) {
        RectF turned = new RectF(rect);
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, centerX, centerY);
        matrix.mapRect(turned);
        Rect result = out != null ? out : new Rect();
        turned.roundOut(result);
        return result;
    }
}
