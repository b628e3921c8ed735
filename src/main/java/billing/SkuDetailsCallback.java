package billing;

import com.android.billingclient.api.SkuDetailsResponseListener;

/** Hears the details fetched for one product. */
public interface SkuDetailsCallback extends SkuDetailsResponseListener {
}
