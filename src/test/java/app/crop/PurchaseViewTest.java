/*
 * Checks that a purchase made where no Play Store answers, as under Robolectric, reports
 * OBJECT_PURCHASE_ERROR and then OBJECT_NOT_PURCHASED to the script, in that order. The view's
 * manager is a UnitManager that only records scripts.
 */
package app.crop;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import billing.BillingManager;

import com.android.billingclient.api.BillingClient;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PurchaseViewTest {
    @After
    public void reset() {
        // Clears the billing singleton so a later test does not reuse this activity and client.
        BillingManager.instance = null;
    }

    @Test
    public void aPurchaseWithoutTheStoreAnswersUnpaidToTheScript() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManager billing = BillingManager.getInstance();
        billing.activity = activity;
        // The manager itself is the client's purchases listener, so store answers come back to it.
        billing.client = BillingClient.newBuilder(activity).setListener(billing).enablePendingPurchases().build();
        List<String> scripts = new ArrayList<>();
        PurchaseView view = new PurchaseView(activity);
        // The script core, reduced to the scripts it is handed.
        view.manager = new UnitManager("f1", "[{}]", null) {
            @Override
            public void evaluateScript(String script, ScriptCallback callback) {
                scripts.add(script);
            }
        };
        // The proxy id is the unit id each triggered event carries.
        view.proxyId = "u1";
        view.productId = "pro";
        view.autoRender = true;
        view.onShow();

        view.buy();
        // Runs the posted billing callbacks so their events are recorded before the assertion.
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("window.core.triggerEvent('u1', 'OBJECT_PURCHASE_ERROR')",
                "window.core.triggerEvent('u1', 'OBJECT_NOT_PURCHASED')"), scripts);
    }
}
