package app.device;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON through Jackson. Failures give null instead of throwing. Where a mapper is passed, it is
 * used instead of the shared one.
 */
public final class JsonUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T fromJson(Class<T> type, String json) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T parse(Class<T> type, String json) {
        return fromJson(type, json);
    }

    public static String toJson(Object value) {
        return toJson(value, null);
    }

    public static String toJson(Object value, ObjectMapper mapper) {
        try {
            return (mapper != null ? mapper : MAPPER).writeValueAsString(value);
        } catch (Exception e) {
            return null;
        }
    }

    public static String toJsonString(Object value, ObjectMapper mapper) {
        return toJson(value, mapper);
    }

    public static String mapToJsonString(Object value, ObjectMapper mapper) {
        return toJson(value, mapper);
    }

    public static String encode(Object value, ObjectMapper mapper) {
        return toJson(value, mapper);
    }

    public static String join(Object value, ObjectMapper mapper) {
        return toJson(value, mapper);
    }

    /** The text as a quoted JSON string literal. */
    public static String quote(String text) {
        return toJson(text);
    }
}
