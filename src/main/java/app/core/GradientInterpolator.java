package app.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Blends background colours ({red, green, blue: 0..255, alpha: 0..1}) and gradient entries
 * ({ratio, rgba}) between two states.
 */
public final class GradientInterpolator {
    private static final String[] CHANNELS = {"red", "green", "blue", "alpha"};

    /** Transparent black, the colour a missing side fades from or to. */
    public static HashMap emptyColor() {
        HashMap color = new HashMap();
        for (String channel : CHANNELS) {
            color.put(channel, 0.0d);
        }
        return color;
    }

    public static HashMap interpolateColor(Map from, Map to, float t) {
        HashMap color = new HashMap();
        for (String channel : CHANNELS) {
            double start = valueOf(from.get(channel));
            color.put(channel, (valueOf(to.get(channel)) - start) * t + start);
        }
        return color;
    }

    /** Entry i of each list is blended; the shorter list repeats its last entry. */
    public static ArrayList interpolateEntries(ArrayList from, ArrayList to, float t) {
        ArrayList entries = new ArrayList();
        int count = Math.max(from.size(), to.size());
        for (int i = 0; i < count; i++) {
            Map start = (Map) from.get(Math.min(i, from.size() - 1));
            Map end = (Map) to.get(Math.min(i, to.size() - 1));
            HashMap entry = new HashMap();
            double ratio = valueOf(start.get("ratio"));
            entry.put("ratio", (valueOf(end.get("ratio")) - ratio) * t + ratio);
            entry.put("rgba", interpolateColor((Map) start.get("rgba"), (Map) end.get("rgba"), t));
            entries.add(entry);
        }
        return entries;
    }

    /** Numbers or numeric strings; missing values count as 0. */
    private static double valueOf(Object value) {
        return value == null ? 0 : Double.parseDouble(value.toString());
    }
}
