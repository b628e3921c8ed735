/*
 * Creates one shared table on first use that maps the primary, secondary and accent appearance
 * roles to colors loaded by resource name, and answers lookups from it.
 */
package app.theme;

import com.dratazo.sdk.external.PSCHelper;

import java.util.HashMap;

import resources.ResourceLoader;

public final class ThemeColors {

    public static ThemeColors instance = null;

    public static synchronized ThemeColors getInstance() {
        if (instance == null) {
            instance = new ThemeColors();
        }
        return instance;
    }

    public final int getColor(PSCHelper.PSCAppearanceColor color) {
        HashMap<PSCHelper.PSCAppearanceColor, Integer> map = colors;
        Integer num = null;
        if (map != null) {
            num = map.get(color);
        }
        // A role with no entry, or a null colors field, yields 0 instead of throwing when the null
        // Integer would be unboxed.
        return num == null ? 0 : num;
    }

    public ThemeColors() {
        this.initColors();
    }

    public HashMap<PSCHelper.PSCAppearanceColor, Integer> colors;

    /**
     * The table is built in a local map and only then assigned, so colors changes in a single
     * step.
     */
    public final void initColors() {
        HashMap<PSCHelper.PSCAppearanceColor, Integer> map = new HashMap<>();
        map.put(PSCHelper.PSCAppearanceColor.PRIMARY, ResourceLoader.getColorResource("colorPrimary"));
        map.put(PSCHelper.PSCAppearanceColor.SECONDARY, ResourceLoader.getColorResource("colorSecondary"));
        map.put(PSCHelper.PSCAppearanceColor.ACCENT, ResourceLoader.getColorResource("colorAccent"));

        colors = map;
    }
}
