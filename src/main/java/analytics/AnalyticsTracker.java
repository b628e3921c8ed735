package analytics;

/**
 * Base of the launcher's sign-in and sync listeners; the shared instance stands for the app's
 * own analytics, which record nothing here (the per-channel trackers are AnalyticsManager's).
 */
public class AnalyticsTracker {
    public static AnalyticsTracker instance;

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }
}
