package resources;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.context.AppContext;

/**
 * Reads the app's resources by id or by name. Lookups that fail give null, or 0 for a colour.
 */
public final class ResourceLoader {

    /**
     * With tint set, the drawable is a mutable copy, so tinting it leaves other uses unchanged.
     */
    public static Drawable getDrawable(int id, boolean tint) {
        Context context = AppContext.getContext();
        if (context == null) {
            return null;
        }
        try {
            Drawable drawable = ContextCompat.getDrawable(context, id);
            return tint && drawable != null ? drawable.mutate() : drawable;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getString(String name) {
        Context context = AppContext.getContext();
        int id = context == null ? 0 : context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    public static int getColorResource(String name) {
        Context context = AppContext.getContext();
        int id = context == null ? 0 : context.getResources().getIdentifier(name, "color", context.getPackageName());
        return id == 0 ? 0 : ContextCompat.getColor(context, id);
    }
}
