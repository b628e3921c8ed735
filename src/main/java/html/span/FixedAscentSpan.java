/*
 * Forces each line the span covers to a fixed height. Both chooseHeight variants overwrite the
 * font metrics with the given ascent above the baseline and zero descent, whatever the text, paint
 * or density.
 */
package html.span;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;

/**
 *
 * Line height span that forces a fixed ascent and no descent.
 *
 */
public final class FixedAscentSpan implements LineHeightSpan.WithDensity
{
	public final int ascent;

    public FixedAscentSpan(int ascent)
	{
        this.ascent = ascent;
    }

	@Override
	public final void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm)
	{
		// Font-metric ascent is negative because it lies above the baseline, so an ascent of 12 is
		// stored as -12. A descent of 0 leaves no room below the baseline.
		fm.ascent = -ascent;
		fm.descent = 0;
	}

	@Override
	public final void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm, TextPaint paint)
	{
		fm.ascent = -ascent;
		fm.descent = 0;
	}
}
