package app.bootstrap;

import com.dratazo.sdk.external.PSCChannel;

import java.util.LinkedHashSet;

/**
 * Keeps the set of channels registered for push messages. Delivery itself belongs to the push
 * service, which is not part of this app; a message reaches PSCFcmListenerService.
 */
public final class BootstrapManager {
    public static BootstrapManager instance;
    public boolean started;
    public final LinkedHashSet<String> channels = new LinkedHashSet<>();

    public static synchronized BootstrapManager getInstance() {
        if (instance == null) {
            instance = new BootstrapManager();
        }
        return instance;
    }

    public void start() {
        start(null);
    }

    /** The token is that of the push service; null keeps the registrations as they are. */
    public synchronized void start(String token) {
        started = true;
    }

    /** Registers the channel; exclusive drops every other registration first. */
    public synchronized void register(PSCChannel channel, boolean exclusive) {
        if (exclusive) {
            channels.clear();
        }
        if (channel != null && channel.getId() != null) {
            channels.add(channel.getId());
        }
    }

    public void switchChannel(PSCChannel channel, boolean exclusive) {
        register(channel, exclusive);
    }

    public void onChannelChanged(PSCChannel channel) {
        register(channel, false);
    }

    public synchronized void removeChannel(PSCChannel channel) {
        if (channel != null) {
            channels.remove(channel.getId());
        }
    }
}
