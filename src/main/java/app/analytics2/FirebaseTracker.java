/*
 * Sends events and screen views to Firebase Analytics and reports the install referrer as campaign
 * events. setCampaign only records the referrer and arms campaignSent; the next logView sends the
 * campaign events once and then sets the current screen. A null analytics instance, when the
 * config has no "code" or after clear(), turns events and views into no-ops.
 */
package app.analytics2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.device.ActivityHelper;

import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.gesture.GestureDispatcher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class FirebaseTracker implements AnalyticsTracker {

    public FirebaseAnalytics analytics;
    /**
     * Last referrer passed to setCampaign; cleared by clear().
     */
    public String campaign = null;
    /**
     * True once setCampaign gets a referrer different from the last one; the next logView
     * sends the campaign events and resets it.
     */
    public Boolean campaignSent = false;

    public FirebaseTracker(Application application, HashMap<String, String> config) {
        String code = config.get("code");
        if (code != null) {
            this.analytics = FirebaseAnalytics.getInstance(application);
        }
    }

    @Override
    public void logEvent(String name, String category, String label, Map values) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            // Category goes in first and label last, so a "category" entry in values overrides the
            // argument, and a non-null label argument overrides any "label" entry.
            bundle.putString("category", category);
            if (values != null) {
                // Keys must be Strings, since each is cast; values must be non-null, as any type
                // not matched below falls through to toString().
                Set<Object> keys = values.keySet();
                for (Object key : keys) {
                    Object value = values.get(key);
                    if (value instanceof String) {
                        bundle.putString((String) key, (String) value);
                    } else if (value instanceof Integer) {
                        bundle.putInt((String) key, (int) value);
                    } else if (value instanceof Long) {
                        bundle.putLong((String) key, (long) value);
                    } else if (value instanceof Double) {
                        bundle.putDouble((String) key, (double) value);
                    } else if (value instanceof Float) {
                        bundle.putFloat((String) key, (float) value);
                    } else if (value instanceof Boolean) {
                        bundle.putBoolean((String) key, (Boolean) value);
                    } else {
                        bundle.putString((String) key, value.toString());
                    }
                }
            }
            if (label != null) {
                bundle.putString("label", label);
            }
            analytics.logEvent(name, bundle);
        }
    }

    @Override
    public void setCampaign(String referrer) {
        // referrer must not be null. Passing the same referrer again leaves campaignSent
        // unchanged, so campaign events go out once per distinct referrer.
        if (!referrer.equals(campaign)) {
            campaignSent = true;
        }
        campaign = referrer;
    }

    @Override
    public void logView(String screen) {
        if (analytics != null) {
            if (campaignSent && campaign != null) {
                String medium;
                try {
                    // The medium is the URL-encoded form of the normalized campaign, with escape()
                    // as the fallback if UTF-8 encoding is unsupported.
                    medium = URLEncoder.encode(GestureDispatcher.normalize(campaign), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    medium = GestureDispatcher.escape(campaign);
                }
                Bundle params = new Bundle();
                params.putString("source", campaign);
                params.putString("medium", medium);
                analytics.logEvent("campaign_details", params);
                // Both events carry the same source and medium bundle; clearing the flag
                // afterwards stops repeats on later views.
                analytics.logEvent("app_open", params);
                campaignSent = false;
            }
            Activity activity = ActivityHelper.getCurrentActivity();
            analytics.setCurrentScreen(activity, screen, null);
        }
    }

    @Override
    public void clear() {
        // Collected data is reset before the instance is dropped, so later calls do nothing;
        // campaignSent keeps its value.
        if (analytics != null) {
            analytics.resetAnalyticsData();
        }
        campaign = null;
        analytics = null;
    }

    @Override
    public void trackPurchase(SkuDetails productDetails) {
    }
}
