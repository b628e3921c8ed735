package app.listener;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.dratazo.sdk.core.ui.manager.UnitManager;

import app.context.AppContext;
import app.network.NetworkEvent;
import element.Element;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.network.observing.strategy.MarshmallowNetworkObservingStrategy;
import com.github.pwittchen.reactivenetwork.library.rx2.network.observing.strategy.PreLollipopNetworkObservingStrategy;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Subscribes to an event stream and forwards each item to every active NetworkStateListener unit on the
 * registered channels.
 */
public final class StreamSubscriber extends BaseSensor {

    public Disposable subscription = null;

    public StreamSubscriber(final Context context) {
        super(context);
    }
    
    @Override
    public final void start() {
        final Application application = AppContext.getApplication();

        // A second start() while subscribed does nothing. Without an application nothing is
        // subscribed, and a later start() can retry.
        if (subscription != null || application == null) return;

        // VERSION_CODES.M is API 23. Older devices get the pre-Lollipop strategy.
        final Observable networkEvents = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? new MarshmallowNetworkObservingStrategy() // Nouvelle version
                : new PreLollipopNetworkObservingStrategy()) // Ancienne version
                .observeNetworkConnectivity(application);

        // Abonnement sur le planificateur d'arrière-plan
        final Scheduler ioScheduler = Schedulers.io();
        final Observable subscribed = networkEvents.subscribeOn(ioScheduler);

        // Observation sur le planificateur principal
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();
        final Observable observed = subscribed.observeOn(mainScheduler);

        subscription = observed.subscribe(new Consumer() {
            @Override
            public final void accept(final Object o) {
                // Every item is cast to Connectivity. Any other type throws ClassCastException.
                final Connectivity result = (Connectivity) o;

                for (final String channel : channelFilters.keySet()) {
                    final Element unit = ((UnitManager) manager).getUnit(channel);

                    if (unit instanceof NetworkStateListener && unit.isActive()) {
                        ((NetworkStateListener) unit).onResult(new NetworkEvent(result.state()));
                    }
                }
            }
        });
    }
    
    @Override
    public final void stop() {
        // The reference is cleared even if the stream has already terminated, so a later start() can
        // subscribe again.
        if (subscription != null) {
            subscription.dispose();
            // Cleared so that start() can subscribe again.
            subscription = null;
        }
    }

}
