package app.gesture;

import android.net.Uri;

import java.util.Locale;

/**
 * Link helpers: the comparable form of a link, and a URL escape.
 */
public final class GestureDispatcher {
    /**
     * The link lower-cased and trimmed, without its scheme, a leading "www." or trailing slashes,
     * e.g. "https://www.Site.com/a/" gives "site.com/a". Null for a null or empty link.
     */
    public static String normalize(String link) {
        if (link == null) {
            return null;
        }
        String s = link.trim().toLowerCase(Locale.ROOT);
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            s = s.substring(scheme + 3);
        }
        if (s.startsWith("www.")) {
            s = s.substring(4);
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s.isEmpty() ? null : s;
    }

    /** Percent-encodes all but letters, digits and "_-!.~'()*". */
    public static String escape(String s) {
        return Uri.encode(s);
    }
}
