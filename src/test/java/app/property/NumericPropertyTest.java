/*
 * Checks that NumericProperty.set, on a property constructed with 1 as its second argument, passes
 * the value to setInteger. It uses an anonymous subclass that stores the value in a one-element
 * array.
 */
package app.property;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumericPropertyTest {
    @Test
    public void anIntegerKindHandsTheValueToTheObjectsIntegerSetter() {
        final int[] count = {0};
        NumericProperty property = new NumericProperty("count", 1) {
            @Override
            public Object get(Object object) {
                return count[0];
            }

            @Override
            public void setInteger(int value, Object object) {
                count[0] = value;
            }

            @Override
            public void setFloat(float value, Object object) {
            }
        };
        // The object argument is null; the overrides never read it.
        property.set(null, 7);
        assertEquals(7, count[0]);
    }
}
