package playback;

/**
 * Whether a marker was crossed when a position moved from previous to current. Moving forward
 * crosses markers in (previous, current], moving back those in [current, previous). A looping
 * position (loop not 0: -1 forever, or a repeat count) is circular over duration + 1, and the
 * shorter way round counts, so a jump from the end back to the start crosses the markers in
 * between by wrapping. Angles are circular over [min, max).
 */
public final class PlaybackUtils {

    public static boolean crossesTime(long marker, long current, long previous, long duration, int loop) {
        if (loop != 0 && duration > 0) {
            return crosses(marker, current, previous, duration + 1);
        }
        if (current > previous) {
            return previous < marker && marker <= current;
        }
        return current <= marker && marker < previous;
    }

    public static boolean isCrossed(long marker, long current, long previous, long duration, int loop) {
        return crossesTime(marker, current, previous, duration, loop);
    }

    public static boolean isMarkerCrossed(long marker, long current, long previous, long duration, int loop) {
        return crossesTime(marker, current, previous, duration, loop);
    }

    public static boolean isMarkerReached(long marker, long current, long previous, long duration, int loop) {
        return crossesTime(marker, current, previous, duration, loop);
    }

    public static boolean isMarkerDue(long marker, long current, long previous, long duration, int loop) {
        return crossesTime(marker, current, previous, duration, loop);
    }

    public static boolean crossesAngle(float marker, float current, float previous, float min, float max) {
        return crosses(marker - min, current - min, previous - min, max - min);
    }

    private static boolean crosses(double marker, double current, double previous, double period) {
        double delta = mod(current - previous, period);
        if (delta > period / 2) {
            delta -= period;
        }
        if (delta > 0) {
            double distance = mod(marker - previous, period);
            return distance > 0 && distance <= delta;
        }
        if (delta < 0) {
            double distance = mod(previous - marker, period);
            return distance > 0 && distance <= -delta;
        }
        return false;
    }

    private static double mod(double value, double period) {
        double result = value % period;
        return result < 0 ? result + period : result;
    }
}
