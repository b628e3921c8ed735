package app.listener;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.dratazo.sdk.core.ui.manager.UnitManager;

import core.AppContext;
import element.Element;
import zk.s_2;

/**
 * Subscribes to an event stream and forwards each item to every active ResultCallback unit on the
 * registered channels.
 */
public final class StreamSubscriber extends BaseSensor {

    public uk.g_2 subscription = null;

    public StreamSubscriber(final Context context) {
        super(context);
    }
    
    @Override
    public final void start() {
        final Application application = AppContext.getApplication();

        // A second start() while subscribed does nothing. Without an application nothing is
        // subscribed, and a later start() can retry.
        if (subscription != null || application == null) return;

        // VERSION_CODES.M is API 23. Older devices get m5.d_2.
        final uk.b_2 networkEvents = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? new m5.h_2() // Nouvelle version
                : new m5.d_2()) // Ancienne version
                .a(application);

        // Abonnement sur le planificateur d'arrière-plan
        final bl.c_2 ioScheduler = il.a_2.a().b;
        final uk.b_2 subscribed;

        if (networkEvents instanceof dl.h_2) {
            subscribed = ((dl.h_2) networkEvents).i(ioScheduler);
        } else {
            subscribed = uk.b_2.g(new s_2<>(networkEvents, ioScheduler));
        }

        // Observation sur le planificateur principal
        final wk.b_2 mainScheduler = wk.a_2.a();
        final int bufferSize = dl.f_2.d;
        final uk.b_2 observed = subscribed instanceof dl.h_2
                ? ((dl.h_2) subscribed).i(mainScheduler)
                : subscribed.c(new zk.q_2<>(mainScheduler, bufferSize));

        subscription = observed.e(new dl.a_2<>(new yk.b_2() {
            @Override
            public final void d(final Object o) {
                // Every item is cast to k5.a_2. Any other type throws ClassCastException.
                final k5.a_2 result = (k5.a_2) o;

                for (final String channel : channelFilters.keySet()) {
                    final Element unit = ((UnitManager) uim).getUnit(channel);

                    if (unit instanceof ResultCallback && unit.isActive()) {
                        ((ResultCallback) unit).onResult(result);
                    }
                }
            }
        }));
    }
    
    @Override
    public final void stop() {
        // If d() is true, the reference is left in place, so a later start() returns early without
        // subscribing.
        if (subscription != null && !subscription.d()) {
            subscription.i();
            // Cleared so that start() can subscribe again.
            subscription = null;
        }
    }

}
