/*
 * Looks up one SKU on the billing client and caches each returned detail in the manager's
 * skuDetails map by its SKU, then passes the response on to the caller's listener. run wraps the
 * SKU in a one-element list, requires a type, and issues an asynchronous query. Its reply fills
 * the cache before forwarding.
 */
package billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;


public final class SkuDetailsFetcher implements Runnable {

    public final BillingManager billingClient;
    public final SkuDetailsResponseListener listener;
    public final String sku;
    public final String skuType;

    /**
     * The callback is stored as the forwarding listener and may be null.
     */
    public SkuDetailsFetcher(BillingManager billingManager, SkuDetailsCallback callback, String sku, String skuType) {
        this.billingClient = billingManager;
        this.listener = callback;
        this.sku = sku;
        this.skuType = skuType;
    }

    @Override
    public final void run() {
        SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public final void onSkuDetailsResponse(@NonNull BillingResult result, List<SkuDetails> detailsList) {
                // Caches only on code 0 with a non-empty list; a repeated SKU replaces the earlier
                // map entry.
                if (result.getResponseCode() == 0 && detailsList != null && detailsList.size() > 0) {
                    for (SkuDetails details : detailsList) {
                        Map<String, SkuDetails> map = billingClient.skuDetails;
                        String sku = details.getSku();
                        map.put(sku, details);
                    }
                }

                // Forwarded on every reply, failures and a null list included, after any caching.
                SkuDetailsResponseListener skuDetailsResponseListener = SkuDetailsFetcher.this.listener;
                if (skuDetailsResponseListener != null) {
                    skuDetailsResponseListener.onSkuDetailsResponse(result, detailsList);
                }
            }
        };
        String skuValue = sku;
        // A null SKU returns without a query or any callback; a null type throws instead.
        if (skuValue != null) {
            List list = Collections.singletonList(skuValue);
            ArrayList skuList = new ArrayList(list);

            String skuType = this.skuType;
            BillingClient client = this.billingClient.client;
            if (skuType == null) {
                throw new IllegalArgumentException("SKU type must be set");
            }
            // The client reports a missing connection or an empty type to the listener itself.
            client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build(), listener);
        }
    }
}
