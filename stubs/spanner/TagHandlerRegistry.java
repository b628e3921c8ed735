// Stand-in for the HTML-to-spans library's parser (not served): parses the markup into a node
// tree and walks it, letting each tag's registered handler (or the plain styled handler) turn
// its attributes into spans over the text it holds. p and div start a new line, br is one.
package spanner;

import android.text.SpannableStringBuilder;

import app.core.RendererDelegate;
import app.display.TextStyle;
import handlers.StyledTagHandler;
import markup.ElementNode;
import markup.TextNode;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagHandlerRegistry {
    static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)((?:\"[^\"]*\"|'[^']*'|[^'\">])*?)(/?)>");
    static final Pattern ATTR = Pattern.compile("([a-zA-Z_:][-a-zA-Z0-9_:.]*)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+)))?");

    public RendererDelegate delegate;
    public final HashMap<String, StyledTagHandler> handlers = new HashMap<>();
    public final StyledTagHandler plain = new StyledTagHandler();

    public void register(String tag, StyledTagHandler handler) {
        handlers.put(tag, handler);
    }

    public SpannableStringBuilder parse(String markup) {
        SpannableStringBuilder output = new SpannableStringBuilder();
        SpanContext spans = new SpanContext();
        walk(tree(markup), output, spans);
        spans.applyTo(output);
        return output;
    }

    static ElementNode tree(String markup) {
        ElementNode root = new ElementNode("body", null);
        ElementNode current = root;
        Matcher m = TAG.matcher(markup);
        int last = 0;
        while (m.find()) {
            if (m.start() > last) current.children.add(new TextNode(markup.substring(last, m.start())));
            last = m.end();
            String name = m.group(2).toLowerCase();
            if (!m.group(1).isEmpty()) {
                // A closing tag closes up to its nearest open namesake; a stray one is ignored.
                for (ElementNode n = current; n != root; n = n.parent) {
                    if (n.name.equals(name)) {
                        current = n.parent;
                        break;
                    }
                }
                continue;
            }
            ElementNode node = new ElementNode(name, current);
            Matcher a = ATTR.matcher(m.group(3));
            while (a.find()) {
                String v = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
                node.addAttribute(a.group(1), v == null ? "" : TextCleaner.clean(v, true));
            }
            current.children.add(node);
            if (m.group(4).isEmpty() && !name.equals("br") && !name.equals("img") && !name.equals("hr")) current = node;
        }
        if (last < markup.length()) current.children.add(new TextNode(markup.substring(last)));
        return root;
    }

    void walk(ElementNode node, SpannableStringBuilder output, SpanContext spans) {
        boolean block = node.name.equals("p") || node.name.equals("div");
        if (block && output.length() > 0 && output.charAt(output.length() - 1) != '\n') output.append('\n');
        if (node.name.equals("br")) output.append('\n');
        int start = output.length();
        boolean pre = false;
        for (ElementNode n = node; n != null && !pre; n = n.parent) pre = "pre".equalsIgnoreCase(n.getAttribute("white-space"));
        for (Object child : node.children) {
            if (child instanceof TextNode) output.append(TextCleaner.clean(((TextNode) child).getText(), pre));
            else walk((ElementNode) child, output, spans);
        }
        if (node.parent == null) return;
        StyledTagHandler handler = handlers.get(node.name);
        if (handler == null) handler = plain;
        if (handler.renderer == null) handler.renderer = delegate;
        handler.handleTag(node, output, start, output.length(), new TextStyle(), spans);
    }
}
