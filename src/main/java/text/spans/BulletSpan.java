package text.spans;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * This class is used to draw a bullet point or an item number in the leading margin of the first
 * line of a span in android spannable text.
 */
public final class BulletSpan implements LeadingMarginSpan {
	// The bullet order if the item is an ordered sublist. Use -1 when the item doesn't need a number.
	public final int number;

	// No argument so a bullet point is drawn instead of a number.
	public BulletSpan() {
		// -1 will not show a number
		this.number = -1;
	}

	/**
	 * Create a new numbered item.
	 *
	 * @param index The order of the number in the list where the bullet will be placed.
	 */
	public BulletSpan(int index) {
		// An index of -1 draws a bullet point, the same as the no-argument constructor.
		this.number = index;
	}

	@Override
	public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom,
			CharSequence text, int start, int end, boolean first, Layout layout) {

		// Only the line where this span starts gets a marker. Later lines of the item keep just
		// the indent.
		if (((Spanned) text).getSpanStart(this) == start) {
			// The paint is shared with the text, so its style is saved here and restored after
			// drawing.
			Paint.Style style = paint.getStyle();
			paint.setStyle(Paint.Style.FILL);
			// If the number is -1, it means a bullet point is required.
			if (number != -1) {
				// For number 3 this draws "3." at the margin.
				String bulletNumber = number + ".";
				canvas.drawText(bulletNumber, x + dir, baseline, paint);
			} else {
				String bulletPoint = "\u2022";
				canvas.drawText(bulletPoint, x + dir, baseline, paint);
			}

			paint.setStyle(style);
		}
	}

	@Override
	public int getLeadingMargin(boolean first) {
		// Margin widths, multiplied by the rounded screen density.
		int indentAll = 16;
		int indentNumber = 20;

		// Numbered items get a wider margin than bullet points
		if (number != -1) {
			// Density is rounded to the nearest whole number before multiplying. At 2.625 it
			// becomes 3, so a numbered item gets 60 px.
			return indentNumber * (int) (Resources.getSystem().getDisplayMetrics().density + 0.5f);
		}
		return indentAll * (int) (Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}
