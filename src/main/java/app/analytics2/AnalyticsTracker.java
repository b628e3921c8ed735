/*
 * Common contract for analytics backends covering events with category, label and values, the
 * campaign referrer, screen views, reset and purchases.
 */
package app.analytics2;

import com.android.billingclient.api.SkuDetails;

import java.util.Map;

public interface AnalyticsTracker {
    void logEvent(String name, String category, String label, Map values);

    void setCampaign(String referrer);

    void logView(String screen);

    void clear();

    void trackPurchase(SkuDetails productDetails);
}
