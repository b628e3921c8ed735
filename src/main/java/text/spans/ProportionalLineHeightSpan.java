package text.spans;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

/**
 * A {@link LineHeightSpan} which sets the line height, either proportionally or as a fixed value.
 */
public final class ProportionalLineHeightSpan implements LineHeightSpan {

    public final Float heightMultiplier;
    public final Integer heightPx;

    /**
     * Creates a proportional line height span.
     *
     * @param heightMultiplier the proportional line height.
     */
    public ProportionalLineHeightSpan(Float heightMultiplier) {
        this.heightMultiplier = heightMultiplier;
        this.heightPx = null;
    }

    /**
     * Creates a static line height span.
     *
     * @param heightPx the static line height in pixel.
     */
    public ProportionalLineHeightSpan(Integer heightPx) {
        this.heightPx = heightPx;
        this.heightMultiplier = null;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
        // Ascent is negative, so this is the font's natural line height.
        int lineSize = Math.abs(fm.descent - fm.ascent);

        // If both fields are null, the natural height is kept.
        if (heightMultiplier != null) {
            // This truncates toward zero: a multiplier of 1.5 on a 37 px line gives 55.
            lineSize = (int) (heightMultiplier * lineSize);
        } else if (heightPx != null) {
            lineSize = heightPx;
        }

        // Only descent moves, so extra height goes below the baseline and ascent is unchanged.
        fm.descent = fm.ascent + lineSize;
    }

}
