// Stand-in for the HTML-to-spans library's span stack (not served): spans collected during the
// walk, set on the text at the end, outer tags first so inner tags win.
package spanner;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayList;

public final class SpanContext {
    final ArrayList<Object[]> spans = new ArrayList<>();

    public void push(Object span, int start, int end) {
        if (end > start) spans.add(new Object[]{span, start, end});
    }

    void applyTo(SpannableStringBuilder output) {
        // Handlers run after their children, so the outermost tag's spans were pushed last.
        for (int i = spans.size() - 1; i >= 0; i--) {
            Object[] s = spans.get(i);
            int end = Math.min((Integer) s[2], output.length());
            if ((Integer) s[1] < end) output.setSpan(s[0], (Integer) s[1], end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
