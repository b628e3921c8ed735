/*
 * Wraps a location provider, choosing the fused provider when the Play Services check returns 0
 * and the legacy provider otherwise, and forwards initialize, start and stop to it. start stores
 * its arguments and sets started so switchToFallback can swap in the legacy provider, initialize
 * it with the stored context and logger, and restart it with the same request. initialize must run
 * before switchToFallback, which uses those fields.
 */
package location;

import android.content.Context;

import locationoptions.LocationOptions;
import locationprovider.LocationProvider;
import locationrequest.LocationRequestConfig;
import logging.Logger;
import playservices.PlayServicesAvailability;
import playservices.PlayServicesUtil;

public final class LocationProviderSwitcher implements LocationProvider {

    public LocationProvider provider;
    public Logger logger;
    // Used if the provider is switching, to be able to restore the current state
    public boolean started = false;
    public LocationRequestConfig request;
    public LocationOptions options;
    public boolean needsBackground = false;
    public Context context;

    public LocationProviderSwitcher(Context context) {
        int versionCode = PlayServicesAvailability.VERSION_CODE;
        // Try to use the best available provider
        if (PlayServicesUtil.isAvailable(context, 12451000) == 0)
            this.provider = new FusedLocationProvider(this);
        else
            this.provider = new LegacyLocationProvider();
    }

    @Override
    public final void start(LocationRequestConfig request, LocationOptions options, boolean isBackground) {
        started = true;
        this.request = request;
        this.options = options;
        needsBackground = isBackground;
        this.provider.start(request, options, isBackground);
    }

    @Override
    public final void initialize(Context context, Logger logger) {
        this.logger = logger;
        this.context = context;
        logger.log("Currently selected provider = " + provider.getClass().getSimpleName());
        this.provider.initialize(context, logger);
    }

    /**
     * The restart happens only while started is true; after stop clears it, the new provider is
     * initialized but left idle.
     */
    public final void switchToFallback() {
        logger.log("FusedLocationProvider not working, falling back and using LocationManager");
        this.provider = new LegacyLocationProvider();
        this.provider.initialize(context, logger);
        if (started) {
            this.provider.start(request, options, needsBackground);
        }
    }

    @Override
    public final void stop() {
        this.provider.stop();
        this.started = false;
    }

}
