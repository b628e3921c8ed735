package billing;

import android.text.TextUtils;

import z2.a_2;
import z2.e_2;
import z2.g0_2;
import z2.h0;
import z2.h_2;
import z2.u_2;
import z2.w_2;
import z2.x_2;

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
        // Only a null token throws. An empty token passes this check and is logged and reported
        // through the client below.
        if (token != null) {
            a_2 params = new a_2();
            params.a = token;

            e_2 client = this.billingClient.client;
            ConsumeListener listener = new ConsumeListener();
            if (!client.R()){
                ((x_2) client.y).a(u_2.b(2, 3, w_2.j));
            } else if (TextUtils.isEmpty(params.a)) {
                b7.u_2.e("BillingClient", "Please provide a valid purchase token.");
                ((x_2) client.y).a(u_2.b(26, 3, w_2.g));
            } else if (!client.E) {
                ((x_2) client.y).a(u_2.b(27, 3, w_2.b));
            } else if (client.W(new g0_2(client, params, listener), 30000L, new h0(client, listener), client.S()) == null) {
                // Reached only when W returns null. The result from U is recorded under code 25,
                // and nothing reaches the listener.
                h_2 result = client.U();
                ((x_2) client.y).a(u_2.b(25, 3, result));
            }
        } else {
            throw new IllegalArgumentException("Purchase token must be set");
        }
    }
}
