package session;

import app.core.ConnectivityUtil;

import com.dratazo.sdk.external.PSCChannel;

import java.util.HashMap;

/**
 * Sync state of this run of the app: the last successful sync of the user, and of each channel.
 * A channel not synced yet (in this run, or since the user asked to retry it) has 0, so its switch
 * syncs it.
 */
public final class SessionManager {
    public static SessionManager instance;
    public long lastSyncTime = 0;
    /** By channel (the registered wrapper, so a channel removed and added again is a new one). */
    public final HashMap<PSCChannel, Long> channelSyncTimes = new HashMap<>();

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /** A background refresh runs only when online. */
    public boolean canSynchronize() {
        return ConnectivityUtil.isConnected();
    }

    public synchronized long getLastSyncTime(PSCChannel channel) {
        Long time = channelSyncTimes.get(channel);
        return time != null ? time : 0;
    }

    /** The user's sync. */
    public void updateLastSyncTime() {
        lastSyncTime = System.currentTimeMillis();
    }

    public synchronized void updateLastSyncTime(PSCChannel channel) {
        channelSyncTimes.put(channel, System.currentTimeMillis());
    }

    /** A retry: the channel's next switch syncs it again. */
    public synchronized void clearLastSyncTime(PSCChannel channel) {
        channelSyncTimes.remove(channel);
    }
}
