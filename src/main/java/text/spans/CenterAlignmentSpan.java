package text.spans;

import android.text.Layout;
import android.text.style.AlignmentSpan;

/**
 * This class is used to override alignment in android spannable text and to force text to be
 * center aligned.
 */
public final class CenterAlignmentSpan implements AlignmentSpan {
	/**
	 * Centering does not depend on paragraph direction, unlike normal or opposite alignment.
	 */
	@Override
	public Layout.Alignment getAlignment() {
		return Layout.Alignment.ALIGN_CENTER;
	}
}
