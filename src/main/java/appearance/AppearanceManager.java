/*
 * Keeps the app's color and style settings in two maps seeded from the SDK appearance and resource
 * helpers, shared through a lazily created instance from getInstance. setColor writes each color
 * both to the map and to the SDK appearance so the two agree. apply rebuilds the defaults,
 * overlays the values a channel supplies, and then calls refresh on every registered callback so
 * listeners read the new state.
 */
package appearance;

import com.dratazo.resources.R;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCHelper;

import events.ListenerRegistry;
import events.RefreshCallback;

import java.util.HashMap;

public final class AppearanceManager {

    public HashMap<ColorRole, Integer> colors;
    public HashMap<StyleKey, Object> styles;

    public static AppearanceManager instance = null;
    public boolean dynamicLoading;

    public AppearanceManager() {
        colors = createDefaultColors();
        styles = createDefaultStyles();
        dynamicLoading = PSCHelper.RESOURCE().getBoolean(R.bool.ps_use_dynamic_loading);
    }

    public static HashMap createDefaultColors() {
        int primary = PSCHelper.APPEARANCE().getColor(PSCHelper.PSCAppearanceColor.PRIMARY);
        int secondary = PSCHelper.APPEARANCE().getColor(PSCHelper.PSCAppearanceColor.SECONDARY);
        int accent = PSCHelper.APPEARANCE().getColor(PSCHelper.PSCAppearanceColor.ACCENT);

        HashMap map = new HashMap<ColorRole, Integer>();
        map.put(ColorRole.PRIMARY, primary);
        map.put(ColorRole.SECONDARY, secondary);
        map.put(ColorRole.ACCENT, accent);
        return map;
    }

    /**
     * The thumb radius resource is parsed as a float; a null, empty or unparsable string leaves
     * -1, so "8" gives 8.0f while "abc" gives -1.
     */
    public static HashMap createDefaultStyles() {
        HashMap map = new HashMap<StyleKey, Object>();
        String channelName = PSCHelper.RESOURCE().getString(com.karumi.dexter.R.string.app_name);
        String thumbProjectRadius = PSCHelper.RESOURCE().getString("channel_thumb_radius");

        float fThum = -1;
        try {
            if (thumbProjectRadius != null && thumbProjectRadius.length() > 0) {
                fThum = Float.parseFloat(thumbProjectRadius);
            }

        } catch (Exception e) {
        }


        map.put(StyleKey.NAV_BAR_CENTER_VIEW, channelName);
        map.put(StyleKey.THUMB_PROJECT_RADIUS, fThum);
        return map;
    }

    public static synchronized AppearanceManager getInstance() {
        if (AppearanceManager.instance == null) {
            AppearanceManager.instance = new AppearanceManager();
        }
        return AppearanceManager.instance;
    }

    public enum StyleKey {
        NAV_BAR_CENTER_VIEW, THUMB_PROJECT_RADIUS
    }

    public enum ColorRole {
        PRIMARY, SECONDARY, ACCENT;
    }

    /**
     * createDefaultColors fills all three roles, so unboxing the stored Integer finds a value as
     * long as the map still holds those entries.
     */
    public final int getColor(ColorRole role) {
        return colors.get(role);
    }

    public final void setColor(ColorRole role, int color) {
        colors.put(role, color);
        if (role == ColorRole.PRIMARY) {
            PSCHelper.APPEARANCE().setColor(PSCHelper.PSCAppearanceColor.PRIMARY, color);
        } else if (role == ColorRole.SECONDARY) {
            PSCHelper.APPEARANCE().setColor(PSCHelper.PSCAppearanceColor.SECONDARY, color);
        } else if (role == ColorRole.ACCENT) {
            PSCHelper.APPEARANCE().setColor(PSCHelper.PSCAppearanceColor.ACCENT, color);
        }
    }

    public final void apply(PSCChannel channel) {
        ColorRole role = ColorRole.PRIMARY;
        // The SDK appearance is reset before the defaults are read back from it, because earlier
        // setColor calls wrote a previous channel's colors into it.
        PSCHelper.APPEARANCE().reset();
        colors = createDefaultColors();
        styles = createDefaultStyles();
        // Writes the default primary back through setColor so the map and the SDK agree before any
        // channel overlay.
        setColor(role, getColor(role));
        if (channel != null) {
            HashMap channelColors = channel.getColors();
            HashMap channelStyles = channel.getStyles();
            if (channelColors != null) {
                // Only String keys are matched: the icon key sets SECONDARY and either default key
                // sets PRIMARY, and if both default keys appear the one later in HashMap iteration
                // order wins. Matched values must be Integer or the cast throws
                // ClassCastException.
                for (Object obj : channelColors.keySet()) {
                    if (obj instanceof String) {
                        if (obj.equals("PandaAppearanceColorIcon")) {
                            setColor(ColorRole.SECONDARY, (Integer) channelColors.get(obj));
                        } else if (obj.equals("PandaAppearanceColorButtonDefault") || obj.equals("PandaAppearanceColorDefault")) {
                            setColor(ColorRole.PRIMARY, (Integer) channelColors.get(obj));
                        }
                    }
                }
            }

            if (channelStyles != null) {
                for (Object obj : channelStyles.keySet()) {
                    if (obj instanceof String) {
                        if (obj.equals("PandaAppearanceStyleNavBarCenterView")) {
                            styles.put(StyleKey.NAV_BAR_CENTER_VIEW, channelStyles.get(obj));
                        }
                    }

                }
            }
        }
        // Listeners are refreshed only after the maps are rebuilt, including when channel is null
        // and only the defaults apply.
        for (RefreshCallback callback : ListenerRegistry.getInstance().listeners) {
            callback.refresh();
        }

    }
}
