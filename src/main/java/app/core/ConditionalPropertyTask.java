/*
 * Queued call that passes a bundle describing a conditional user property to the analytics
 * client's service, along with the call's timestamp.
 */
package app.core;

import android.os.Bundle;

import common.Checks;

public final class ConditionalPropertyTask extends AnalyticsClient.Call {
    public final Bundle bundle;
    public final AnalyticsClient owner;

    public ConditionalPropertyTask(final AnalyticsClient owner, final Bundle bundle) {
        owner.super(true);
        this.bundle = bundle;
        this.owner = owner;
    }

    @Override
    public final void run() {
        final UriLoader service = this.owner.service;
        Checks.checkNotNull(service);
        service.setConditionalUserProperty(this.bundle, timestamp);
    }
}
