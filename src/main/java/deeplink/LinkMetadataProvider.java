/*
 * Looks up server metadata for the link in the launching activity's intent and answers the
 * callback with a JSONObject. The object is empty when there is no link, when the lookup reports
 * an error, or when the result is not a Map.
 */
package deeplink;

import android.app.Activity;
import android.net.Uri;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCViewer;

import org.json.JSONObject;

import java.util.Map;

/**
 * Metadata of the link that opened the app, from the server's link API. No link, or a failed
 * lookup, gives an empty object.
 */
public final class LinkMetadataProvider {
    public static LinkMetadataProvider instance;

    public interface Callback {
        void onMetadata(JSONObject metadata);
    }

    /**
     * Created lazily on the first call, and synchronized so that concurrent first calls share one
     * instance.
     */
    public static synchronized LinkMetadataProvider getInstance() {
        if (instance == null) {
            instance = new LinkMetadataProvider();
        }
        return instance;
    }

    public void fetch(Activity activity, final Callback callback) {
        Uri link = activity.getIntent().getData();
        if (link == null) {
            callback.onMetadata(new JSONObject());
            return;
        }
        PSCViewer.getInstance().getDataByLink(link.toString(), new PSCViewer.PSCLinkCompleteCallback() {
            @Override
            public void onComplete(Object data) {
                // Only a Map result is converted; any other result, null included, gives an empty
                // object.
                callback.onMetadata(data instanceof Map ? new JSONObject((Map) data) : new JSONObject());
            }

            @Override
            public void onError(PSCException error) {
                callback.onMetadata(new JSONObject());
            }
        });
    }
}
