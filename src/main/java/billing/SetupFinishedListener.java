package billing;

import org.jetbrains.annotations.NotNull;

import z2.f_2;
import z2.h_2;

public final class SetupFinishedListener implements f_2 {
    public final BillingManager billingClient;
    public final Runnable callback;
    public SetupFinishedListener(BillingManager billingManager, Runnable callback) {
        this.billingClient = billingManager;
        this.callback = callback;
    }

    @Override
    public final void a(@NotNull h_2 billingResult) {
        // Only result code 0 sets connected. A failure leaves the flag unchanged, and the callback
        // runs either way.
        if (billingResult.a == 0) {
            this.billingClient.connected = true;
        }

        if (this.callback != null) {
            this.callback.run();
        }
    }
}
