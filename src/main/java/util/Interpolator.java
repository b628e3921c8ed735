package util;

public final class Interpolator {

    /** (to - from) * fraction + base: with base == from, the linear blend from "from" to "to". */
    public static float interpolate(float to, float from, float fraction, float base) {
        return (to - from) * fraction + base;
    }
}
