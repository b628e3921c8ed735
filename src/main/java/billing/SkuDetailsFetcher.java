package billing;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import z2.e_2;
import z2.h_2;
import z2.j0_2;
import z2.k0_2;
import z2.l_2;
import z2.u_2;
import z2.w_2;
import z2.x_2;

/**
 * Fetches details for one SKU, caches each returned entry in the manager's map by product id, then
 * forwards the result to the caller's listener.
 */
public final class SkuDetailsFetcher implements Runnable {

    public final BillingManager billingClient;
    public final l_2 listener;
    public final String sku;
    public final String skuType;

    public SkuDetailsFetcher(BillingManager billingManager, SkuDetailsCallback callback, String sku, String skuType) {
        this.billingClient = billingManager;
        this.listener = callback;
        this.sku = sku;
        this.skuType = skuType;
    }

    @Override
    public final void run() {
        l_2 listener = new l_2() {
            @Override
            public final void a(@NonNull h_2 result, ArrayList detailsList) {
                // Caching happens only for result code 0 with a non-empty list. The caller's
                // listener still runs for every outcome with the list as given.
                if (result.a == 0 && detailsList != null && detailsList.size() > 0) {
                    for (SkuDetails details : (ArrayList<SkuDetails>) detailsList) {
                        Map<String, SkuDetails> map = billingClient.skuDetailsMap;
                        // Entries that share a product id overwrite earlier ones in the shared
                        // map.
                        String sku = details.b.optString("productId");
                        map.put(sku, details);
                    }
                }

                l_2 skuDetailsResponseListener = SkuDetailsFetcher.this.listener;
                if (skuDetailsResponseListener != null) {
                    skuDetailsResponseListener.a(result, detailsList);
                }
            }
        };
        String skuValue = sku;
        // A null SKU makes run return without calling any listener.
        if (skuValue != null) {
            List list = Collections.singletonList(skuValue);
            ArrayList skuList = new ArrayList(list);

            String skuType = this.skuType;
            e_2 client = this.billingClient.client;
            // A null type throws, but an empty type is reported through the listener below. Every
            // early-out passes a null list, so nothing is cached.
            if (skuType == null) {
                throw new IllegalArgumentException("SKU type must be set");
            }
            if (!client.R()) {
                ((x_2) client.y).a(u_2.b(2, 8, w_2.j));
                listener.a(w_2.j, null);
            } else if (TextUtils.isEmpty(skuType)) {
                b7.u_2.e("BillingClient", "Please fix the input params. SKU type can't be empty.");
                ((x_2) client.y).a(u_2.b(49, 8, w_2.e));
                listener.a(w_2.e, null);
            } else if (client.W(new j0_2(client, skuType, skuList, listener), 30000L, new k0_2(client, 0, listener), client.S()) == null) {
                h_2 result = client.U();
                ((x_2) client.y).a(u_2.b(25, 8, result));
                listener.a(result, null);
            }
        }
    }
}
