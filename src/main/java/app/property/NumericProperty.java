/*
 * Routes a generic property write to a typed setter chosen by the fixed kind. Subclasses implement
 * setFloat and setInteger rather than set.
 */
package app.property;

public abstract class NumericProperty extends Property {

    // 0 sets float values, any other kind integer values.
    public final int kind;

    public NumericProperty(String name, int kind) {
        super(name);
        this.kind = kind;
    }

    @Override
    public final void set(Object object, Object value) {
        // The value must match kind: a Float when kind is 0, an Integer otherwise. A mismatch
        // throws ClassCastException, and null throws NullPointerException on unboxing.
        switch (kind) {
            case 0:
                setFloat(((Float)value), object);
                return;
            default:
                setInteger(((Integer)value), object);
                return;
        }
    }

    public abstract void setInteger(int value, Object object);

    public abstract void setFloat(float value, Object object);

}
