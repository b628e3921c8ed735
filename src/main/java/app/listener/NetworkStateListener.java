package app.listener;

import app.network.NetworkEvent;

/**
 * A unit fed by the networkDetector (StreamSubscriber) with each network change.
 */
public interface NetworkStateListener {
    void onResult(NetworkEvent event);
}
