// Stand-in for the HTML-to-spans library's CSS rule parser (not served): one property and value
// to a rule that sets it on a TextStyle; null for a property it does not know.
package css;

import app.core.RendererDelegate;
import app.display.CssLength;
import app.display.TextStyle;

public final class StyleParser {
    public interface StyleRule {
        TextStyle apply(TextStyle style, RendererDelegate renderer);
    }

    public static StyleRule parse(String property, final String value) {
        final String v = value.trim();
        switch (property.trim()) {
            case "face":
            case "font-family":
            case "fontFamily":
                return (s, r) -> { s.fontFamily = v.replace("'", "").replace("\"", ""); return s; };
            case "size":
            case "font-size":
            case "fontSize": {
                final CssLength size = CssLength.parse(v);
                return size == null ? null : (s, r) -> { s.fontSize = size; return s; };
            }
            case "lineHeight":
            case "line-height": {
                final CssLength height = CssLength.parse(v);
                return height == null ? null : (s, r) -> { s.lineHeight = height; return s; };
            }
            case "color":
                return (s, r) -> { s.color = v; return s; };
            case "text-decoration":
            case "textDecoration":
                return (s, r) -> { s.decoration = v; return s; };
            case "text-align":
            case "textAlign":
                return (s, r) -> { s.textAlign = v; return s; };
            case "font-weight":
            case "fontWeight":
                return (s, r) -> { s.fontWeight = v; return s; };
            case "font-style":
            case "fontStyle":
                return (s, r) -> { s.fontStyle = v; return s; };
            // Any property but these, such as a background colour or a margin, gives null here and
            // is dropped, whereas the library's CSS parser handles more properties than these.
            default:
                return null;
        }
    }
}
