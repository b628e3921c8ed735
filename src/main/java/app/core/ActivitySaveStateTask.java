/*
 * Queued call that, when run, hands an activity's save-instance-state event and its result
 * listener to the analytics client's service, stamped with the call's elapsed time.
 */
package app.core;

import android.app.Activity;

import common.Checks;
import wrappers.InstanceWrapper;

public final class ActivitySaveStateTask extends AnalyticsClient.Call {
    public final Activity activity;
    public final ResultListener listener;

    public final AnalyticsClient.LifecycleCallbacks host;

    public ActivitySaveStateTask(final AnalyticsClient.LifecycleCallbacks host, final Activity activity, final ResultListener listener) {
        // Call is an inner class of AnalyticsClient, so the enclosing client comes from the host's
        // outer reference.
        host.outer.super(true);
        this.activity = activity;
        this.listener = listener;
        this.host = host;
    }

    @Override
    public final void run() {
        final UriLoader service = this.host.outer.service;
        Checks.checkNotNull(service);
        service.onActivitySaveInstanceState(new InstanceWrapper<>(this.activity), this.listener, elapsedTimestamp);
    }
}
