package text.spans;

import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;

/**
 * This class is used to apply a text size change in Android spannable text. The given size is
 * applied as an absolute text size.
 */
public final class ScaleSizeSpan extends RelativeSizeSpan {

    /**
     * Kept here as well as in the parent class because the overrides below use it directly as an
     * absolute size.
     */
    public final float size;

    /**
     * Create a new {@link RelativeSizeSpan} that changes a span of text to a given size.
     *
     * @param size size of the span.
     */
    public ScaleSizeSpan(float size) {
        super(size);

        this.size = size;
    }

    @Override
    public float getSizeChange() {
        return size;
    }

    /**
     * This sets the paint to an absolute pixel size. The parent class's proportional scaling never
     * runs.
     */
    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setTextSize(size);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        textPaint.setTextSize(size);
    }
}
