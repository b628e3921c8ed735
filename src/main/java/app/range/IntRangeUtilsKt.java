/*
 * Calls the given function with the range and returns its integer result only if the result lies
 * inside the range. A null result throws MissingValueException, and any value outside the range
 * throws ValueOutOfRangeException.
 */
package app.range;

import errors.MissingValueException;
import errors.ValueOutOfRangeException;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;

import org.jetbrains.annotations.NotNull;

public final class IntRangeUtilsKt {
    public static final int requireIntInRange(@NotNull Function1<? super IntRange, Integer> function, IntRange intRange) {
        Integer value = function.invoke(intRange);
        if (value == null) {
            throw new MissingValueException(intRange);
        }
        // IntRange bounds are inclusive: for 1..5, a result of 5 is returned and 6 throws.
        if (!intRange.contains(value)) {
            throw new ValueOutOfRangeException(value, intRange);
        }
        return value.intValue();
    }
}
