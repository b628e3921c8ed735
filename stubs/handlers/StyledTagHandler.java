// Stand-in for the HTML-to-spans library's styled tag handler (not served): folds the tag's
// attributes and its style="" declarations into the TextStyle, then pushes the spans for it.
package handlers;

import android.text.SpannableStringBuilder;

import app.core.RendererDelegate;
import app.display.TextStyle;
import css.StyleParser;
import markup.ElementNode;
import spanner.SpanContext;

import java.util.Map;

public class StyledTagHandler {
    public RendererDelegate renderer;

    public void handleTag(ElementNode node, SpannableStringBuilder output, int start, int end, TextStyle displayStyle, SpanContext spans) {
        if (renderer != null && !renderer.stylesEnabled) return;
        for (Map.Entry<String, String> attribute : node.attributes.entrySet()) {
            if (attribute.getKey().equals("style")) {
                for (String declaration : attribute.getValue().split(";")) {
                    int colon = declaration.indexOf(':');
                    if (colon > 0) displayStyle = apply(displayStyle, declaration.substring(0, colon), declaration.substring(colon + 1));
                }
            } else {
                displayStyle = apply(displayStyle, attribute.getKey(), attribute.getValue());
            }
        }
        for (Object span : displayStyle.toSpans()) spans.push(span, start, end);
    }

    TextStyle apply(TextStyle style, String property, String value) {
        StyleParser.StyleRule rule = StyleParser.parse(property, value);
        return rule == null ? style : rule.apply(style, renderer);
    }
}
