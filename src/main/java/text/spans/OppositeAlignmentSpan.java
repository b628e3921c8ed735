package text.spans;

import android.text.Layout;
import android.text.style.AlignmentSpan;

/**
 * This class is used to override alignment in android spannable text and to force text to be
 * aligned to the opposite side of the paragraph's normal alignment.
 */
public final class OppositeAlignmentSpan implements AlignmentSpan {
	/**
	 * ALIGN_OPPOSITE flips with paragraph direction: right for left-to-right text, left otherwise.
	 */
	@Override
	public Layout.Alignment getAlignment() {
		return Layout.Alignment.ALIGN_OPPOSITE;
	}
}
