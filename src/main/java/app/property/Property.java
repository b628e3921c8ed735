/*
 * Describes a named property with a getter to implement and a setter that rejects writes by
 * default.
 */
package app.property;

public abstract class Property<T, V> {

    public final String name;

    public Property(String name) {
        this.name = name;
    }

    public abstract V get(T object);

    /**
     * Subclasses that support writes must override this. Otherwise it throws
     * UnsupportedOperationException naming the property.
     */
    public void set(T object, V value) {
        throw new UnsupportedOperationException("Property " + name + " is read-only");
    }

}
