package session;

import app.core.ConnectivityUtil;

/**
 * Sync state of this run of the app: the last successful channel or user sync. It starts at 0, so
 * the first channel switch after a start always syncs.
 */
public final class SessionManager {
    public static SessionManager instance;
    public long lastSyncTime = 0;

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

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void updateLastSyncTime() {
        lastSyncTime = System.currentTimeMillis();
    }
}
