// Stand-in for the HTML-to-spans library's text node (not served): raw text between tags.
package markup;

public final class TextNode {
    public final String text;

    public TextNode(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
