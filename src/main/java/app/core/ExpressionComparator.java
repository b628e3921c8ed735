/*
 * Evaluates the eight comparison operators on two expression operands. Loose equality uses type
 * coercion, strict equality is delegated to ExpressionUtils, and ordering compares two texts
 * lexicographically and everything else numerically. evaluate checks the argument count against
 * two, evaluates both operands in the scope, and maps greater-than forms onto the less-than
 * helpers with the operands swapped. Every result is one of the shared Value.TRUE and Value.FALSE
 * constants.
 */
package app.core;

import java.util.ArrayList;

public final class ExpressionComparator extends OperationHandler {
    public ExpressionComparator() {
        supportedOperations.add(Operation.EQUALS);
        supportedOperations.add(Operation.GREATER_THAN);
        supportedOperations.add(Operation.GREATER_THAN_EQUALS);
        supportedOperations.add(Operation.IDENTITY_EQUALS);
        supportedOperations.add(Operation.IDENTITY_NOT_EQUALS);
        supportedOperations.add(Operation.LESS_THAN);
        supportedOperations.add(Operation.LESS_THAN_EQUALS);
        supportedOperations.add(Operation.NOT_EQUALS);
    }

    /**
     * Each pass converts one side toward the other's type: booleans become numbers, text meeting a
     * number becomes a number, and a composite meeting text or a number becomes text. E.g. a
     * BooleanValue against a TextValue first turns the boolean into a number, then the text is
     * converted on the next pass, and the two numbers are compared. Undefined and null equal each
     * other but nothing else.
     */
    public static boolean valuesEqual(Value left, Value right) {
        // Coerce the operands step by step until both have the same type
        while (!left.getClass().equals(right.getClass())) {
            if (((left instanceof UndefinedValue) || (left instanceof NullValue))
                    && ((right instanceof UndefinedValue) || (right instanceof NullValue))) {
                return true;
            }
            if ((left instanceof ContentLayer) && (right instanceof TextValue)) {
                right = new ContentLayer(right.toNumber());
            } else if ((left instanceof TextValue) && (right instanceof ContentLayer)) {
                left = new ContentLayer(left.toNumber());
            } else if (left instanceof BooleanValue) {
                left = new ContentLayer(left.toNumber());
            } else if (right instanceof BooleanValue) {
                right = new ContentLayer(right.toNumber());
            } else if (((left instanceof TextValue) || (left instanceof ContentLayer)) && (right instanceof CompositeValue)) {
                right = new TextValue(right.toText());
            } else if ((left instanceof CompositeValue) && ((right instanceof TextValue) || (right instanceof ContentLayer))) {
                left = new TextValue(left.toText());
            } else {
                return false;
            }
        }
        if ((left instanceof UndefinedValue) || (left instanceof NullValue)) {
            return true;
        }
        if (!(left instanceof ContentLayer)) {
            // Same-type values that are neither text, number nor boolean compare by reference, so
            // two distinct composites are unequal even with equal contents.
            return left instanceof TextValue ? left.toText().equals(right.toText()) : left instanceof BooleanValue ? left.toBoolean().equals(right.toBoolean()) : left == right;
        }
        Double leftNumber = left.toNumber();
        Double rightNumber = right.toNumber();
        // NaN is never equal, even to itself, matching IEEE comparison.
        return (leftNumber.isNaN() || rightNumber.isNaN() || leftNumber.doubleValue() != rightNumber.doubleValue()) ? false : true;
    }

    public static boolean isLessThan(Value left, Value right) {
        // Composites become text first, so a composite against a number is compared through that
        // text's numeric value.
        if (left instanceof CompositeValue) {
            left = new TextValue(left.toText());
        }
        if (right instanceof CompositeValue) {
            right = new TextValue(right.toText());
        }
        if ((left instanceof TextValue) && (right instanceof TextValue)) {
            return left.toText().compareTo(right.toText()) < 0;
        }
        Double leftNumber = left.toNumber();
        Double rightNumber = right.toNumber();
        // NaN on either side gives false, and the explicit zero test keeps 0.0 and -0.0 from being
        // less than each other, which Double.compare alone would not. Since == treats the two
        // zeros as equal, any pair of zeros takes that branch.
        return !leftNumber.isNaN() && !rightNumber.isNaN() && !((leftNumber.doubleValue() == 0.0d && rightNumber.doubleValue() == -0.0d) || (leftNumber.doubleValue() == -0.0d && rightNumber.doubleValue() == 0.0d)) && (Double.compare(leftNumber.doubleValue(), rightNumber.doubleValue()) < 0);
    }

    public static boolean isLessOrEqual(Value left, Value right) {
        if (left instanceof CompositeValue) {
            left = new TextValue(left.toText());
        }
        if (right instanceof CompositeValue) {
            right = new TextValue(right.toText());
        }
        // The NaN guard matters because of the negation: comparing NaN with 1 makes isLessThan
        // false in both directions, so the negation alone would yield true.
        return (((left instanceof TextValue) && (right instanceof TextValue)) || (!left.toNumber().isNaN() && !right.toNumber().isNaN())) && !isLessThan(right, left);
    }

    @Override
    public final Value evaluate(String str, EvaluationScope scope, ArrayList arrayList) {
        Boolean valueOf;
        ExpressionUtils.checkArgumentCount(2, ExpressionUtils.operationFor(str).name(), arrayList);
        Value left = scope.evaluate((Value) arrayList.get(0));
        Value right = scope.evaluate((Value) arrayList.get(1));
        switch (ExpressionUtils.operationFor(str)) {
            case EQUALS:
                valueOf = Boolean.valueOf(valuesEqual(left, right));
                break;
            case GREATER_THAN:
                // Greater-than forms reuse the less-than helpers with swapped operands: a > b is b
                // < a, and a >= b is b <= a.
                valueOf = Boolean.valueOf(isLessThan(right, left));
                break;
            case GREATER_THAN_EQUALS:
                valueOf = Boolean.valueOf(isLessOrEqual(right, left));
                break;
            case IDENTITY_EQUALS:
                valueOf = Boolean.valueOf(ExpressionUtils.strictEquals(left, right));
                break;
            case IDENTITY_NOT_EQUALS:
                valueOf = Boolean.valueOf(!ExpressionUtils.strictEquals(left, right));
                break;
            case LESS_THAN:
                valueOf = Boolean.valueOf(isLessThan(left, right));
                break;
            case LESS_THAN_EQUALS:
                valueOf = Boolean.valueOf(isLessOrEqual(left, right));
                break;
            case NOT_EQUALS:
                valueOf = Boolean.valueOf(!valuesEqual(left, right));
                break;
            default:
                unsupportedOperation(str);
                throw null;
        }
        return valueOf.booleanValue() ? Value.TRUE : Value.FALSE;
    }
}
