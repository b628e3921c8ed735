package billing;

import com.android.billingclient.api.ConsumeParams;

public final class PurchaseConsumer implements Runnable {
    public final BillingManager billingClient;
    public final String purchaseToken;
    public PurchaseConsumer(BillingManager billingManager, String purchaseToken) {
        this.billingClient = billingManager;
        this.purchaseToken = purchaseToken;
    }

    @Override
    public final void run() {
        String token = this.purchaseToken;
        // Only a null token throws. An empty token passes this check and is reported through the
        // client below.
        if (token != null) {
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(token).build();
            // The client reports a missing connection or an empty token to the listener itself.
            this.billingClient.client.consumeAsync(params, new ConsumeListener());
        } else {
            throw new IllegalArgumentException("Purchase token must be set");
        }
    }
}
