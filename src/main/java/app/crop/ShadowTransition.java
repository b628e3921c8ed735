/*
 * Blends each shadow in a working list between the entries at the same index in the start and end
 * lists, then hands the list to the layout. A side whose list is null or too short for an index
 * counts as an all-zero shadow, so extra shadows grow from zero or shrink to it. The working maps
 * are overwritten in place on each frame. When clipping is enabled, fixed clip bounds are set
 * again on every frame.
 */
package app.crop;

import app.animation.AnimationTrack;

import java.util.ArrayList;
import java.util.Map;

public final class ShadowTransition extends AnimationTrack.Updater {
    public final ShadowLayout target;
    /**
     * The list written each frame; its size sets how many shadows are blended, whatever the sizes
     * of fromShadows and toShadows.
     */
    public final ArrayList shadows;
    public final ArrayList fromShadows;
    public final ArrayList toShadows;
    public final boolean clipEnabled;
    public final float clipX;
    public final float clipY;
    public final float clipWidth;
    public final float clipHeight;

    @Override
    public final boolean update(float progress) {
        for (int i = 0; i < this.shadows.size(); ++i) {
            ArrayList fromShadows = this.fromShadows;
            Map to = null;
            Map from;
            if (fromShadows != null && i < fromShadows.size()) {
                from = (Map) this.fromShadows.get(i);
            } else {
                from = null;
            }

            ArrayList toShadows = this.toShadows;
            if (toShadows != null && i < toShadows.size()) {
                to = (Map) this.toShadows.get(i);
            }

            Map shadow = (Map) this.shadows.get(i);
            // A present entry must hold Numbers under all six keys. Fractional x, y, blur, color
            // and spread values are truncated to int before blending.
            int fromX = from != null ? ((Number) from.get("x")).intValue() : 0;
            int fromY = from != null ? ((Number) from.get("y")).intValue() : 0;
            int fromBlur = from != null ? ((Number) from.get("blur")).intValue() : 0;
            int fromColor = from != null ? ((Number) from.get("color")).intValue() : 0;
            double fromAlpha = from != null ? ((Number) from.get("alpha")).doubleValue() : 0.0;
            int fromSpread = from != null ? ((Number) from.get("spread")).intValue() : 0;

            int toX = to != null ? ((Number) to.get("x")).intValue() : 0;
            int toY = to != null ? ((Number) to.get("y")).intValue() : 0;
            int toBlur = to != null ? ((Number) to.get("blur")).intValue() : 0;
            int toColor = to != null ? ((Number) to.get("color")).intValue() : 0;
            double toAlpha = to != null ? ((Number) to.get("alpha")).doubleValue() : 0.0;
            int toSpread = to != null ? ((Number) to.get("spread")).intValue() : 0;

            // Results are floats, e.g. x 0 to 10 at progress 0.3 gives 3.0.
            shadow.put("x", (toX - fromX) * progress + fromX);
            shadow.put("y", (toY - fromY) * progress + fromY);
            shadow.put("blur", (toBlur - fromBlur) * progress + fromBlur);
            // Only the color fraction is clamped to 0..1; the other fields extrapolate when
            // progress goes outside that range.
            shadow.put("color", this.target.argbEvaluator.evaluate(Math.max(0.0F, Math.min(progress, 1.0F)), fromColor, toColor));
            shadow.put("alpha", (toAlpha - fromAlpha) * progress + fromAlpha);
            shadow.put("spread", (toSpread - fromSpread) * progress + fromSpread);
        }

        this.target.setShadow(this.shadows);
        this.target.recycleShadowBitmaps();
        // Clip position and size are not interpolated. The same values from the constructor are
        // applied on every frame.
        if (this.clipEnabled) {
            this.target.setX(this.clipX);
            this.target.setY(this.clipY);
            this.target.setClipWidth(this.clipWidth);
            this.target.setClipHeight(this.clipHeight);
        }

        return true;
    }

    public ShadowTransition(ShadowLayout target, ArrayList shadows, ArrayList fromShadows, ArrayList toShadows,
            boolean clipEnabled, float clipX, float clipY, float clipWidth, float clipHeight) {
        this.target = target;
        this.shadows = shadows;
        this.fromShadows = fromShadows;
        this.toShadows = toShadows;
        this.clipEnabled = clipEnabled;
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
    }    
}
