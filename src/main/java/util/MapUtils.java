package util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class MapUtils {

    /** The map's value for key; null for a null map. */
    public static Object get(Object key, Map map) {
        return map == null ? null : map.get(key);
    }

    public static Object getValue(Object key, Map map) {
        return get(key, map);
    }

    /** The MD5 of text as 32 lower-case hex digits, used to name cached files. */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
