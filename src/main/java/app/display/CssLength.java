/*
 * Parses a CSS-style length string into a number plus a unit code, and prints it back. parse picks
 * the unit from the suffix. The constructor used decides whether intValue or floatValue is set,
 * and the other stays null. toString prints intValue when it is set, otherwise floatValue.
 */
package app.display;

public final class CssLength {

    /**
     * Set only by the float constructor. getFloatValue unboxes it, so call that getter only on
     * float-built instances.
     */
    public Float floatValue;
    public Integer intValue;

    /**
     * Unit code passed to Units.name. The int constructor always uses 1, and parse uses 2, 3 or 4
     * for its float cases.
     */
    public int unit;

    public CssLength(int value) {
        this.unit = 1;
        this.intValue = value;
    }

    public CssLength(float value, int unit) {
        this.floatValue = value;
        this.unit = unit;
    }

    public int getIntValue() {
        return intValue;
    }

    public float getFloatValue() {
        return floatValue;
    }

    @Override
    public String toString() {
        if (this.intValue != null) return ""+this.intValue+ Units.name(this.unit);
        return ""+this.floatValue+ Units.name(this.unit);
    }

    public static CssLength parse(String value) {
        // A bare "0" needs no suffix and becomes float 0 with code 2, the same code em uses.
        if (value.equals("0")) {
            return new CssLength(0f, 2);
        } else if (value.endsWith("px")) { // Pixel
            try {
                // Pixels must be whole numbers: "12px" gives int 12, while "12.5px" fails to parse
                // and returns null.
                Integer px = Integer.parseInt(value.substring(0, value.length()-2));
                return new CssLength(px);
            } catch (NumberFormatException ignored) {
                return null;
            }
        } else if (value.endsWith("ps")) { // Point
            try {
                Float pt = Float.parseFloat(value.substring(0, value.length()-2));
                return new CssLength(pt, 4);
            } catch (NumberFormatException ignored) {
                return null;
            }
        } else if (value.endsWith("%")) { // Percent
            try {
                // The number is rounded before dividing, so "12.6%" becomes 13 and then 0.13.
                float percentage = (float)Math.round(Float.parseFloat(value.substring(0, value.length()-1)))/100;
                return new CssLength(percentage, 3);
            } catch (NumberFormatException ignored) {
                return null;
            }
        } else if (value.endsWith("em")) { // Ratio with the font size
            try {
                Float em = Float.parseFloat(value.substring(0, value.length()-2));
                return new CssLength(em, 2);
            } catch (NumberFormatException ignored) {
                return null;
            }
        } else {
            // Any other suffix, or none, yields null, as does a bad number in any branch.
            return null;
        }
    }

}
