/*
 * Receives AppsFlyer conversion and attribution callbacks for the tracker's SDK setup; every
 * handler has an empty body, so the delivered data and errors are dropped.
 */
package app.analytics2;

import com.appsflyer.AppsFlyerConversionListener;

import java.util.Map;

public final class AppsFlyerListener implements AppsFlyerConversionListener {
    @Override
    public final void onConversionDataSuccess(Map<String, Object> conversionData) {
    }

    @Override
    public final void onConversionDataFail(String error) {
    }

    @Override
    public final void onAppOpenAttribution(Map<String, String> conversionData) {
    }

    @Override
    public final void onAttributionFailure(String error) {
    }
}
