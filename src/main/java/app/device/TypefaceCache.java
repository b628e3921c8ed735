/*
 * Holds one shared static map from name to Typeface, created when the class loads.
 */
package app.device;

import android.graphics.Typeface;

import java.util.HashMap;

public final class TypefaceCache {
    public static HashMap<String, Typeface> typefaces;

    static {
        typefaces = new HashMap<String, Typeface>();
    }
}
