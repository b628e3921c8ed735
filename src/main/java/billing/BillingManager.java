/*
 * One shared manager is bound to one screen at a time: the activity, client and connected flag
 * belong to that screen until detach clears them. Purchases come in through storePurchases, both
 * from the owned-purchase queries after connecting and from onPurchasesUpdated. Results go out
 * through notifyListeners to the ResultCallbacks registered under a product id. launchPurchase
 * records pendingProductId so that the store's later update reaches that product's views.
 */
package billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the billing client of the project screen, the owned purchases by product id and the
 * fetched product details, and tells each product's views the result code of a purchase.
 */
public final class BillingManager implements PurchasesUpdatedListener {
    /**
     * Created on first use; getInstance is synchronized, so concurrent first calls through it
     * share one instance.
     */
    public static BillingManager instance = null;

    public Activity activity = null;
    public BillingClient client = null;
    public boolean connected = false;
    /**
     * Several views may wait on the same product, so each product id maps to a list.
     */
    public final HashMap<String, List<ResultCallback>> listeners = new HashMap<>();
    public final HashMap<String, SkuDetails> skuDetails = new HashMap<>();
    /**
     * Keyed by each product id a purchase covers, so a purchase with two ids is found under
     * either.
     */
    public final HashMap<String, Purchase> purchases = new HashMap<>();
    /**
     * Only the latest launch is kept, and onPurchasesUpdated reports under this id, so a second
     * launch before the first returns takes over the first one's result.
     */
    public String pendingProductId = null;

    public static synchronized BillingManager getInstance() {
        if (instance == null) instance = new BillingManager();
        return instance;
    }

    /** Ends the connection of the given screen, or of a screen that is gone. */
    public void detach(Activity activity) {
        // A different screen that is still running keeps its connection: with A attached and a
        // finishing B calling detach(B), nothing changes.
        if (this.activity == activity || this.activity == null || this.activity.isFinishing()) {
            if (client != null) client.endConnection();
            client = null;
            connected = false;
            this.activity = null;
        }
    }

    /** Runs the task once connected, or after a failed attempt; owned purchases are read first. */
    public void connect(final Runnable task) {
        // Both checks are needed: connected can still be true while isReady is false, and in that
        // case a new connection is started.
        if (connected && client.isReady()) {
            task.run();
            return;
        }
        client.startConnection(new SetupFinishedListener(this, () -> {
            if (connected) {
                // These are read before the task runs, so findPurchase already sees owned in-app
                // items and subscriptions.
                storePurchases(client.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList());
                storePurchases(client.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList());
            }
            // The task runs even when connecting failed, so it must cope with a client that is not
            // ready.
            task.run();
        }));
    }

    public Purchase findPurchase(String productId) {
        return productId == null ? null : purchases.get(productId);
    }

    /** Fetches the product's details, then (with launch) opens the store's purchase flow. */
    public void launchPurchase(String type, final String productId, final Boolean launch) {
        pendingProductId = productId;
        // With no client, the views hear SERVICE_DISCONNECTED at once instead of waiting.
        if (client == null) {
            notifyListeners(productId, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            return;
        }
        connect(new SkuDetailsFetcher(this, (result, list) -> {
            // 0 is the OK code. An empty or missing list is reported with whatever code came back,
            // which can be 0.
            if (result.getResponseCode() != 0 || list == null || list.isEmpty()) {
                notifyListeners(productId, result.getResponseCode());
            } else if (launch) {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build();
                client.launchBillingFlow(activity, params);
            }
        }, productId, type));
    }

    public void consume(String productId) {
        Purchase purchase = findPurchase(productId);
        if (purchase != null && client != null) {
            // The purchase is dropped from the local map before the consume request is sent.
            purchases.values().remove(purchase);
            connect(new PurchaseConsumer(this, purchase.getPurchaseToken()));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        storePurchases(list);
        // The code is reported under pendingProductId, not under the product ids found in the
        // list.
        notifyListeners(pendingProductId, result.getResponseCode());
    }

    public void storePurchases(List<Purchase> list) {
        if (list != null) {
            for (Purchase purchase : list) {
                // A later purchase of the same id replaces the earlier entry.
                for (String sku : purchase.getSkus()) purchases.put(sku, purchase);
            }
        }
    }

    public void notifyListeners(String productId, int code) {
        List<ResultCallback> callbacks = productId == null ? null : listeners.get(productId);
        if (callbacks != null) {
            // A copy is iterated, so a callback may add or remove listeners for this product while
            // it is being called.
            for (ResultCallback callback : new ArrayList<>(callbacks)) callback.onCode(code);
        }
    }
}
