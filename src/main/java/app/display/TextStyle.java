/*
 * Turns the CSS-like fields of one tag into Android text spans, at most one per kind, in a fixed
 * order: typeface, size, line height, colour, decoration, weight and style, alignment. Null fields
 * add nothing, so an empty style gives an empty list.
 */
package app.display;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import app.device.TypefaceCache;
import text.spans.CenterAlignmentSpan;
import text.spans.NormalAlignmentSpan;
import text.spans.OppositeAlignmentSpan;
import text.spans.ProportionalLineHeightSpan;
import text.spans.ScaleSizeSpan;

import java.util.ArrayList;

/**
 * The text style of one HTML tag, and the spans that show it. Font families are looked up in
 * TypefaceCache by name; px and ps sizes are text sizes, em and % relative ones.
 */
public final class TextStyle {
    public String fontFamily;
    public CssLength fontSize;
    public CssLength lineHeight;
    public String color;
    public String decoration;
    public String textAlign;
    public String fontWeight;
    public String fontStyle;

    public ArrayList<Object> toSpans() {
        ArrayList<Object> spans = new ArrayList<>();
        // Only a family already in the cache adds a span; an unknown name is skipped.
        final Typeface typeface = fontFamily == null ? null : TypefaceCache.typefaces.get(fontFamily);
        if (typeface != null) {
            // Sets the typeface both when text is measured and when it is drawn, so layout and
            // rendering agree.
            spans.add(new MetricAffectingSpan() {
                @Override
                public void updateMeasureState(TextPaint paint) {
                    paint.setTypeface(typeface);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setTypeface(typeface);
                }
            });
        }
        if (fontSize != null) {
            // Unit 1 (px) passes the whole-number size and 4 (ps) the float; em, % and any other
            // unit give a size relative to the surrounding text, e.g. 1.5em gives
            // RelativeSizeSpan(1.5).
            if (fontSize.unit == 1) spans.add(new ScaleSizeSpan(fontSize.getIntValue()));
            else if (fontSize.unit == 4) spans.add(new ScaleSizeSpan(fontSize.getFloatValue()));
            else spans.add(new RelativeSizeSpan(fontSize.getFloatValue()));
        }
        if (lineHeight != null) {
            // px line heights pass the whole number, every other unit the float.
            if (lineHeight.unit == 1) spans.add(new ProportionalLineHeightSpan(lineHeight.getIntValue()));
            else spans.add(new ProportionalLineHeightSpan(lineHeight.getFloatValue()));
        }
        if (color != null) {
            try {
                spans.add(new ForegroundColorSpan(Color.parseColor(color)));
            } catch (IllegalArgumentException e) {
                // a colour Android cannot parse is left out
            }
        }
        // Only one decoration applies, and underline is checked first.
        if ("underline".equalsIgnoreCase(decoration)) spans.add(new UnderlineSpan());
        else if ("line-through".equalsIgnoreCase(decoration)) spans.add(new StrikethroughSpan());
        // Weights 600 to 900 in hundreds count as bold, e.g. "700" is bold and "500" is not.
        boolean bold = "bold".equalsIgnoreCase(fontWeight) || (fontWeight != null && fontWeight.matches("[6-9]00"));
        boolean italic = "italic".equalsIgnoreCase(fontStyle);
        // Both flags combine into one span, e.g. bold and italic give BOLD | ITALIC.
        if (bold || italic) spans.add(new StyleSpan((bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0)));
        // Values other than center, right or left add no alignment span.
        if ("center".equalsIgnoreCase(textAlign)) spans.add(new CenterAlignmentSpan());
        else if ("right".equalsIgnoreCase(textAlign)) spans.add(new OppositeAlignmentSpan());
        else if ("left".equalsIgnoreCase(textAlign)) spans.add(new NormalAlignmentSpan());
        return spans;
    }
}
