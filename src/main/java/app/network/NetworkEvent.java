package app.network;

import android.net.NetworkInfo;

/**
 * A change of the network connection, as StreamSubscriber hands it to the units.
 */
public final class NetworkEvent {
    public final NetworkInfo.State state;

    public NetworkEvent(NetworkInfo.State state) {
        this.state = state;
    }
}
