package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private final List<Integer> codes = new ArrayList<>();
    private BillingManager billing;

    @Before
    public void attach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing = BillingManager.getInstance();
        billing.activity = activity;
        billing.client = BillingClient.newBuilder(activity).setListener(billing).enablePendingPurchases().build();
        billing.listeners.put("p1", new ArrayList<>(Collections.singletonList(codes::add)));
    }

    @After
    public void reset() {
        BillingManager.instance = null;
    }

    @Test
    public void aPurchaseWithoutTheStoreAnswersUnpaid() {
        billing.launchPurchase("inapp", "p1", Boolean.TRUE);
        ShadowLooper.idleMainLooper();

        assertEquals(Collections.singletonList(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED), codes);
        assertNull(billing.findPurchase("p1"));
    }

    @Test
    public void aPurchaseUpdateIsKeptByProductAndReachesTheProductsViews() throws Exception {
        billing.pendingProductId = "p1";
        Purchase purchase = new Purchase("{\"productId\":\"p1\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "");
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(purchase));

        assertEquals(Collections.singletonList(0), codes);
        assertEquals(1, billing.findPurchase("p1").getPurchaseState());
    }
}
