/*
 * Gathers media values found in nested data into a set. collectMedia walks maps and ArrayLists
 * depth-first. A map whose "type" is Image, Audio or Video adds its "value", and its own entries
 * are still walked. Any other value is ignored.
 */
package app.crop;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class MediaRegistry extends BaseWidget {
	
	/**
	 * Used as a set of media values: keys are added with the value true.
	 */
	public HashMap<String, Boolean> mediaUrls;

	// Recursively records the values of all Image, Audio and Video entries.
	public final void collectMedia(Object value) {
		if (value instanceof Map) {
			Map map = (Map) value;
			Object type = map.get("type");
			if (type instanceof String && (type.equals("Image") || type.equals("Audio") || type.equals("Video"))) {
				this.mediaUrls.put((String) map.get("value"), Boolean.valueOf(true));
			}

			for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
				this.collectMedia(entry.getValue());
			}
		} else if (value instanceof ArrayList) {
			for (Object item : (ArrayList) value) {
				this.collectMedia(item);
			}
		}

	}
	
	public MediaRegistry(Context context) {
		super(context);
		new ArrayList();
		mediaUrls = new HashMap();
	}
}
