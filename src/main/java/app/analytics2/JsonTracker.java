/*
 * Sends events and screen views to Mixpanel and stores the install referrer as super properties
 * attached to later events. Each call builds a JSONObject of properties and passes it to track;
 * setCampaign registers utm_source and utm_medium only when the referrer changes.
 */
package app.analytics2;

import android.app.Application;

import com.android.billingclient.api.SkuDetails;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.gesture.GestureDispatcher;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

/**
 * Mixpanel backend. tracker is null without a "code" entry and after clear(); calls then do
 * nothing, but setCampaign still records the referrer.
 */
public final class JsonTracker implements AnalyticsTracker {

    public MixpanelAPI tracker = null;
    public String referrer = null;

    public JsonTracker(Application application, HashMap<String, String> config) {
        String code = config.get("code");
        if (code != null) {
            tracker = MixpanelAPI.getInstance(application, code, false);
        }
    }

    @Override
    public void logEvent(String name, String category, String label, Map values) {
        if (tracker != null) {
            JSONObject properties;
            // If building the properties throws, track is still called with null properties, so
            // the event name is recorded without them.
            try {
                properties = new JSONObject();
                properties.put("category", category);
                if (values != null) {
                    Set<Object> keys = values.keySet();
                    for (Object key : keys) {
                        // Keys become strings through toString(); a "category" entry overrides the
                        // argument, and a non-null label then overrides any "label" entry.
                        properties.put(key.toString(), values.get(key));
                    }
                }
                if (label != null) {
                    properties.put("label", label);
                }
            } catch (Exception e) {
                properties = null;
            }
            tracker.track(name, properties);
        }
    }

    @Override
    public void setCampaign(String referrer) {
        // referrer must not be null. A repeat of the stored referrer registers nothing; a change
        // registers only while tracker exists, though the value is stored either way.
        if (!referrer.equals(this.referrer)) {
            if (tracker != null) {
                JSONObject parameters = new JSONObject();
                try {
                    String encoded;
                    try {
                        encoded = URLEncoder.encode(GestureDispatcher.normalize(referrer), "UTF-8");
                    } catch (Exception e) {
                        // Any exception from normalizing or encoding switches to escape(), so a
                        // failed encode still yields a source value.
                        encoded = GestureDispatcher.escape(referrer);
                    }
                    parameters.put("utm_source", encoded);
                    parameters.put("utm_medium", "referral");
                } catch (JSONException e) {
                    // A JSON failure nulls the parameters, which skips registration below.
                    parameters = null;
                }

                if (parameters != null) {
                    tracker.registerSuperProperties(parameters);
                }
            }
        }
        this.referrer = referrer;
    }

    @Override
    public void logView(String screen) {
        if (tracker != null) {
            JSONObject properties;
            try {
                properties = new JSONObject();
                properties.put("screen", screen);
                // Every screen view is tracked as a "Screen view" event in the "Display" category,
                // with the screen name as a property.
                properties.put("category", "Display");
            } catch (Exception e) {
                properties = null;
            }
            tracker.track("Screen view", properties);
        }
    }

    @Override
    public void clear() {
        if (tracker != null) {
            tracker.reset();
        }
        referrer = null;
        tracker = null;
    }

    @Override
    public void trackPurchase(SkuDetails productDetails) {
    }
}
