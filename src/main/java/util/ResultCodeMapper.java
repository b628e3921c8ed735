package util;

/** Maps the 1-based event codes of the viewer's notifiers to 0-based ordinals. */
public final class ResultCodeMapper {

    public static int toOrdinal(int code) {
        return code - 1;
    }
}
