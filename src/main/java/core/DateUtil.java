package core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Server dates. */
public final class DateUtil {
    /**
     * Milliseconds since the epoch of an ISO-8601 time such as "2024-05-01T10:00:00.000Z" (the
     * fraction and zone are optional; no zone means UTC); 0 for null or an unreadable string.
     */
    public static long parseTimestamp(String s) {
        if (s == null) {
            return 0L;
        }
        String t = s.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        if (!t.matches(".*[+-]\\d{4}$")) {
            t = t + "+0000";
        }
        for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd HH:mm:ssZ"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return format.parse(t).getTime();
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        return 0L;
    }
}
