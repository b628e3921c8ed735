/*
 * Abstract base for TypedValue implementations, passing null to TypedValueSupport's constructor.
 */
package app.core;

public abstract class BaseTypedValue extends TypedValueSupport implements TypedValue {

    public static final int DEFAULT_TYPE = 0x00;

    protected BaseTypedValue() {
        super(null);
    }
}
