package app.core;

/**
 * Builds script calls such as "window.core.triggerEvent('id', 'EVENT')" from a started builder
 * and the remaining parts.
 */
public final class EventStringBuilder {

    /** Appends each part to builder and returns the whole text. */
    public static String build(StringBuilder builder, Object... parts) {
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    public static String join(StringBuilder builder, Object... parts) {
        return build(builder, parts);
    }

    public static String concat(StringBuilder builder, Object... parts) {
        return build(builder, parts);
    }

    public static String appendAndBuild(StringBuilder builder, Object... parts) {
        return build(builder, parts);
    }

    /** A builder holding the parts, to append more to. */
    public static StringBuilder builder(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder;
    }
}
