/*
 * Serves as the listener PurchaseConsumer passes to consumeAsync; its callback ignores both the
 * result code and the token.
 */
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

// Consume results are not handled.
public final class ConsumeListener implements ConsumeResponseListener {
    @Override
    public final void onConsumeResponse(BillingResult result, String purchaseToken) {
    }
}
