package app.display;

/** CSS length units: CssLength's unit numbers and their suffixes. */
public final class Units {
    /** The suffix of a unit number: 1 px, 2 em, 3 %, 4 ps (points); "" for any other. */
    public static String name(int unit) {
        switch (unit) {
            case 1:
                return "px";
            case 2:
                return "em";
            case 3:
                return "%";
            case 4:
                return "ps";
            default:
                return "";
        }
    }

    /** The value with the unit suffix added, e.g. ("12", "ps") gives "12ps". */
    public static String append(String value, String unit) {
        return value + unit;
    }
}
