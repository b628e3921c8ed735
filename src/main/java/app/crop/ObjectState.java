package app.crop;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds no behaviour to BaseWidget; timestamp starts at -1 rather than 0.
 */
public final class ObjectState extends BaseWidget {
    public Map<String, Object> objects = new HashMap();
    public long timestamp = -1;

    public ObjectState(Context context) {
        super(context);
    }
}
