/*
 * Flag variant whose asString accepts only String inputs.
 */
package app.core;

public final class StringValue extends Flag {
    public StringValue(final FlagFactory parent, final String name, final String value) {
        super(parent, name, value);
    }

    @Override
    public final Object asString(final Object levelUpTag) {
        // Any non-String argument, including null, yields null rather than a converted string.
        if (levelUpTag instanceof String) {
            return (String) levelUpTag;
        }
        return null;
    }

}
