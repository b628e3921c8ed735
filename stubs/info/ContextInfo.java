// Stand-in for Firebase's library-version component (Firebase is not served here): only the
// extractor type that app/display/DeviceTypeHelper implements.
package info;

import android.content.Context;

public final class ContextInfo {
    public interface Extractor {
        String getValue(Context context);
    }
}
