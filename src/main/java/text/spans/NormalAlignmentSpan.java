package text.spans;

import android.text.Layout;
import android.text.style.AlignmentSpan;

/**
 * This class is used to override alignment in android spannable text and to force text to be
 * aligned to the start of the paragraph.
 */
public final class NormalAlignmentSpan implements AlignmentSpan {
	/**
	 * ALIGN_NORMAL follows the paragraph direction, so right-to-left text aligns right.
	 */
	@Override
	public Layout.Alignment getAlignment() {
		return Layout.Alignment.ALIGN_NORMAL;
	}
}
