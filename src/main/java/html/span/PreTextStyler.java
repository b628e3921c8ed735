/*
 * Rewrites a span element's style attributes and then hands the element to the base styled-tag
 * handler. With styles enabled, white-space "pre" replaces the span's output range with its raw
 * child text, and text-decoration adjusts the display style. Font family and size values are
 * copied into the face and size attributes that the base handler reads. A size without px, % or em
 * is passed through Units.append with "ps". A "ps" size is then multiplied by the node's scale
 * attribute.
 */
package html.span;

import app.display.TextStyle;
import app.display.Units;

import android.text.SpannableStringBuilder;

import css.StyleParser;

import handlers.StyledTagHandler;

import markup.ElementNode;
import markup.TextNode;

import spanner.SpanContext;
import spanner.TextCleaner;

/**
 *
 * Span handler that applies inline white-space, text-decoration and font styles.
 *
 */
public final class PreTextStyler extends StyledTagHandler {

	@Override
	public final void handleTag(ElementNode node, SpannableStringBuilder output, int start, int end, TextStyle displayStyle, SpanContext baseURI)
	{
		if(renderer.stylesEnabled)
		{
			// support whitespace
			String v = node.getAttribute("white-space");
			if(v != null)
			{
				if(v.equalsIgnoreCase("pre"))
				{
					// replace the range with the raw text of the child nodes.
					StringBuffer buffer = new StringBuffer();
					appendPlainText(buffer, node);
					output.replace(start, end, buffer.toString());
					// The replacement can change the range length, so end is moved to match. For
					// example, start 10 with 5 raw characters gives end 15, which the later checks
					// and the super call then use.
					end = start + buffer.length();
				}
			}

			// support styles
			v = node.getAttribute("text-decoration");
			// An end of 0 means the range is empty at the start of the buffer, so no decoration is
			// parsed for it.
			if(v != null && end != 0)
			{
				StyleParser.StyleRule needHandler = StyleParser.parse("text-decoration", v);
				if(needHandler != null) {
					displayStyle = needHandler.apply(displayStyle, renderer);
				}
			}

			// The camelCase attribute takes precedence over the hyphenated form. The value found
			// replaces any existing face attribute rather than being added beside it.
			String fontFamily = node.getAttribute("fontFamily");
			String fontSize = node.getAttribute("fontSize");
			if(fontFamily == null)
			{
				fontFamily = node.getAttribute("font-family");
			}

			if(fontFamily != null) {
				if(node.hasAttribute("face")) {
					node.removeAttribute("face");
				}
				node.addAttribute("face", fontFamily);
			}

			if(fontSize == null)
			{
				fontSize = node.getAttribute("font-size");
			}

			if(fontSize != null) {
				if(node.hasAttribute("size")) {
					node.removeAttribute("size");
				}
				node.addAttribute("size", fontSize);
			}

			// The value read here may already have been rewritten from fontSize or font-size
			// above.
			v = node.getAttribute("size");
			if(v != null)
			{
				if(!v.endsWith("px") && !v.endsWith("%") && !v.endsWith("em")) {
					v = Units.append(v, "ps");
					if(node.hasAttribute("size")) {
						node.removeAttribute("size");
					}
					node.addAttribute("size", v);
				}

				if(v.endsWith("ps")) {
					try {
						float size = Float.parseFloat(v.substring(0, v.length() - 2));
						// If scale is missing or not a number, parsing throws, the stack trace is
						// printed and the size stays unscaled. For example, "12ps" with scale
						// "1.5" becomes "18.0ps".
						float zoom = Float.parseFloat(node.getAttribute("scale"));
						if(node.hasAttribute("size")) {
							node.removeAttribute("size");
						}
						node.addAttribute("size", (size * zoom) + "ps");
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		// Runs whether or not styles are enabled, using the possibly updated end and display
		// style.
		super.handleTag(node, output, start, end, displayStyle, baseURI);
	}

	/**
	 * Appends the text of all text nodes below the given item.
	 */
	public final void appendPlainText(StringBuffer collector, Object item)
	{
		// Text nodes are cleaned with TextCleaner and appended, and element nodes recurse over
		// their children in order. Other objects add nothing, so the text comes out in document
		// order.
		if(item instanceof TextNode)
		{			
			 String s = TextCleaner.clean(((TextNode)item).getText(), true);
			 collector.append(s);
		}
		else if(item instanceof ElementNode)
		{
			for(Object base: ((ElementNode)item).children)
			{
				appendPlainText(collector, base);
			}
		}
	}
}
