// Stand-in for the HTML-to-spans library's text helper (not served): decodes entities and,
// unless whitespace is kept, folds each whitespace run into one space.
package spanner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextCleaner {
    static final Pattern ENTITY = Pattern.compile("&(#x?[0-9a-fA-F]+|[a-zA-Z]+);");

    public static String clean(String text, boolean keepWhitespace) {
        if (!keepWhitespace) text = text.replaceAll("\\s+", " ");
        Matcher m = ENTITY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String r;
            if (e.startsWith("#x") || e.startsWith("#X")) r = String.valueOf((char) Integer.parseInt(e.substring(2), 16));
            else if (e.startsWith("#")) r = String.valueOf((char) Integer.parseInt(e.substring(1)));
            else if (e.equals("nbsp")) r = "\u00a0";
            else if (e.equals("amp")) r = "&";
            else if (e.equals("lt")) r = "<";
            else if (e.equals("gt")) r = ">";
            else if (e.equals("quot")) r = "\"";
            else if (e.equals("apos")) r = "'";
            else r = m.group();
            m.appendReplacement(out, Matcher.quoteReplacement(r));
        }
        m.appendTail(out);
        return out.toString();
    }
}
