package units;

import java.util.Map;

/**
 * A unit told by the script that one of its objects has loaded (invokeMethod "onObjectLoaded").
 */
public interface ObjectLoaderView {
    void onObjectLoaded(Map data);
}
