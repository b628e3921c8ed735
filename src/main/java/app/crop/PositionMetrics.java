package app.crop;

import android.graphics.Rect;

import java.util.HashMap;

public final class PositionMetrics extends HashMap<String, Object> {

    public final float offsetX;
    public final Number scale;
    public final float offsetY;
    public final Rect parentRect;
    public final float globalX;
    public final float globalY;
    public final Number globalWidth;
    public final Number globalHeight;

    /**
     * A map describing one position in four Point forms, computed once here. The fields must be
     * assigned before the puts because those constructors read them.
     */
    public PositionMetrics(String s, float f1, Number number, float f2, Rect rect, float f3, float f4, Number number1, Number number2) {
        offsetX = f1;
        scale = number;
        offsetY = f2;
        parentRect = rect;
        globalX = f3;
        globalY = f4;
        globalWidth = number1;
        globalHeight = number2;
        put("type", s);
        put("parentOffset", new ParentOffsetPoint(this));
        put("parentRatio", new ParentRatioPoint(this));
        put("globalOffset", new GlobalOffsetPoint(this));
        put("globalRatio", new GlobalRatioPoint(this));
    }
}
