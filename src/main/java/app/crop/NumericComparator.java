package app.crop;

import java.util.Comparator;

/**
 * Orders strings and numbers by numeric value, and an unparsable string throws
 * NumberFormatException. Any other type is less than a string or number, and two values of other
 * types compare as equal.
 */
public final class NumericComparator implements Comparator<Object> {
   @Override
   public final int compare(Object first, Object second) {
      double firstValue;
      if (first instanceof String) {
         double parsed = Double.parseDouble((String)first);
         firstValue = parsed;
      } else {
         if (!(first instanceof Number)) {
            return second instanceof String || second instanceof Number ? -1 : 0;
         }

         firstValue = ((Number)first).doubleValue();
      }

      double secondValue;
      if (second instanceof String) {
         double parsed = Double.parseDouble((String)second);
         secondValue = parsed;
      } else {
         if (!(second instanceof Number)) {
            return 1;
         }

         secondValue = ((Number)second).doubleValue();
      }

      return Double.compare(firstValue, secondValue);
   }
}
