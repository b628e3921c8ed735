// Stand-in for the HTML-to-spans library's parsed tag (not served): name, attributes, children.
package markup;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class ElementNode {
    public final String name;
    public final ElementNode parent;
    public final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
    /** ElementNode and TextNode children in document order. */
    public final ArrayList<Object> children = new ArrayList<>();

    public ElementNode(String name, ElementNode parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public boolean hasAttribute(String key) {
        return attributes.containsKey(key);
    }

    public void removeAttribute(String key) {
        attributes.remove(key);
    }

    public void addAttribute(String key, String value) {
        attributes.put(key, value);
    }
}
