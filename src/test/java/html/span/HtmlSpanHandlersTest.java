/*
 * Parses small markup snippets with HtmlSpanHandlers and checks the text and spans it builds:
 * whitespace handling, a span's size as scale times fontSize, its colour, and the paragraph's line
 * height.
 */
package html.span;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import text.spans.ProportionalLineHeightSpan;
import text.spans.ScaleSizeSpan;

/** The text unit's markup rules: spans get their scaled size, colour and whitespace. */
@RunWith(RobolectricTestRunner.class)
public class HtmlSpanHandlersTest {
    /**
     * Fails, naming the span class, unless exactly one span of that kind lies in the text.
     */
    private static <T> T only(SpannableStringBuilder text, Class<T> kind) {
        T[] spans = text.getSpans(0, text.length(), kind);
        assertEquals(kind.getSimpleName(), 1, spans.length);
        return spans[0];
    }

    @Test
    public void aSpanSizeIsScaledAndItsColourApplied() {
        SpannableStringBuilder text = new HtmlSpanHandlers().parse(
                "<p lineHeight=\"125%\"><span scale=\"1.500\" fontSize=\"12\" color=\"#ff0000\">Hi \n  there&nbsp;!</span></p>");
        // The newline and indent collapse to one space, while &nbsp; becomes U+00A0.
        assertEquals("Hi there\u00a0!", text.toString());
        ScaleSizeSpan size = only(text, ScaleSizeSpan.class);
        // A scale of 1.5 times fontSize 12 gives 18.
        assertEquals(18f, size.size, 0.001f);
        assertEquals(0, text.getSpanStart(size));
        assertEquals(text.length(), text.getSpanEnd(size));
        assertEquals(0xffff0000, only(text, ForegroundColorSpan.class).getForegroundColor());
        // lineHeight 125% becomes a multiplier of 1.25.
        assertEquals(1.25f, only(text, ProportionalLineHeightSpan.class).heightMultiplier, 0.001f);
    }

    @Test
    public void preKeepsWhitespaceAndParagraphsBreakLines() {
        SpannableStringBuilder text = new HtmlSpanHandlers().parse(
                "<p><span white-space=\"pre\" scale=\"1.000\" fontSize=\"10px\">a  b</span></p><p><span>c<br/>d</span></p>");
        assertEquals("a  b\nc\nd", text.toString());
        assertNotNull(only(text, ScaleSizeSpan.class));
        // fontSize "10px" with scale 1 gives 10, so the px suffix is accepted. The second span has
        // no size and adds no ScaleSizeSpan.
        assertEquals(10f, only(text, ScaleSizeSpan.class).size, 0.001f);
    }
}
