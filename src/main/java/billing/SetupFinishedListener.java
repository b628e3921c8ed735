/*
 * Tracks the billing connection for a BillingManager. A setup result with code 0 (OK in the
 * billing library) sets its connected flag, and a disconnect clears it. The optional callback runs
 * after every setup result, whether or not setup succeeded.
 */
package billing;

import org.jetbrains.annotations.NotNull;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public final class SetupFinishedListener implements BillingClientStateListener {
    public final BillingManager billingClient;
    public final Runnable callback;
    public SetupFinishedListener(BillingManager billingManager, Runnable callback) {
        this.billingClient = billingManager;
        this.callback = callback;
    }

    @Override
    public final void onBillingSetupFinished(@NotNull BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {
            this.billingClient.connected = true;
        }

        // This runs on failure too, so connected may still be false when the callback executes.
        if (this.callback != null) {
            this.callback.run();
        }
    }

    @Override
    public final void onBillingServiceDisconnected() {
        this.billingClient.connected = false;
    }
}
