/*
 * Feeds BillingManager.onPurchasesUpdated a purchase for p1 while p1 is the pending product. It
 * checks that p1's listeners hear the response code and that findPurchase then returns the
 * purchase.
 */
package billing;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    @After
    public void reset() {
        // The singleton is cleared after each test, so the next getInstance builds a fresh
        // manager.
        BillingManager.instance = null;
    }

    @Test
    public void aPurchaseUpdateIsKeptByProductAndReachesTheProductsViews() throws Exception {
        List<Integer> codes = new ArrayList<>();
        BillingManager billing = BillingManager.getInstance();
        billing.listeners.put("p1", new ArrayList<>(Collections.singletonList(codes::add)));
        billing.pendingProductId = "p1";
        Purchase purchase = new Purchase("{\"productId\":\"p1\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "");
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(purchase));

        assertEquals(Collections.singletonList(0), codes);
        // The billing library's Purchase reports PURCHASED, whose value is 1, for a raw
        // purchaseState of 0.
        assertEquals(1, billing.findPurchase("p1").getPurchaseState());
    }
}
