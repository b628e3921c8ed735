/*
 * Reports purchases to AppsFlyer. The constructor initializes and starts the shared SDK instance
 * from the config's "code" entry, and trackPurchase logs a purchase event with price, product id
 * and currency. The other tracker calls have empty bodies.
 */
package app.analytics2;

import android.app.Application;
import android.content.Context;

import com.android.billingclient.api.SkuDetails;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public final class AppsFlyerTracker implements AnalyticsTracker {

    /**
     * The application passed to the constructor; trackPurchase hands it to the SDK when logging.
     */
    public Context context;

    public AppsFlyerTracker(Application application, HashMap<String, String> config) {
        context = application;
        String devkey = config.get("code");
        // Without a "code" entry the SDK is neither initialized nor started, though trackPurchase
        // still calls it.
        if (devkey != null) {
            AppsFlyerConversionListener conversionListener = new AppsFlyerListener();
            AppsFlyerLib.getInstance().init(devkey, conversionListener, application);
            // Advertising identifiers and OAID collection are switched off before start(), so
            // these settings are in place once tracking begins.
            AppsFlyerLib.getInstance().setDisableAdvertisingIdentifiers(true);
            AppsFlyerLib.getInstance().setCollectOaid(false);
            AppsFlyerLib.getInstance().start(application);
        }
    }

    @Override
    public void logEvent(String name, String category, String label, Map values) {

    }

    @Override
    public void setCampaign(String referrer) {
    }

    @Override
    public void logView(String screen) {
    }

    @Override
    public void clear() {
    }

    @Override
    public void trackPurchase(SkuDetails productDetails) {
        // Null details log nothing. Price, product id and currency are read from productDetails
        // and sent as the purchase revenue, content id and currency.
        if (productDetails != null) {
            HashMap<String, Object> value = new HashMap<>();
            // Micros are converted to whole currency units, e.g. 4_990_000 micros becomes 4.99;
            // the double divisor keeps the fraction.
            value.put(AFInAppEventParameterName.REVENUE, productDetails.getPriceAmountMicros() / 1_000_000.0);
            value.put(AFInAppEventParameterName.CONTENT_ID, productDetails.getSku());
            value.put(AFInAppEventParameterName.CURRENCY, productDetails.getPriceCurrencyCode());
            AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.PURCHASE, value);
        }
    }
}
