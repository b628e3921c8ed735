/*
 * Collects a view's parent offset, scale, parent rectangle and global position. It exposes them as
 * a map holding the type and four Point maps: parent offset, parent ratio, global offset and
 * global ratio.
 */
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

    public PositionMetrics(String type, float offsetX, Number scale, float offsetY, Rect parentRect, float globalX, float globalY, Number globalWidth, Number globalHeight) {
        this.offsetX = offsetX;
        this.scale = scale;
        this.offsetY = offsetY;
        this.parentRect = parentRect;
        this.globalX = globalX;
        this.globalY = globalY;
        this.globalWidth = globalWidth;
        this.globalHeight = globalHeight;
        // Every field is assigned before these puts, because each Point map reads the fields while
        // it is being constructed.
        put("type", type);
        put("parentOffset", new ParentOffsetPoint(this));
        put("parentRatio", new ParentRatioPoint(this));
        put("globalOffset", new GlobalOffsetPoint(this));
        put("globalRatio", new GlobalRatioPoint(this));
    }
}
