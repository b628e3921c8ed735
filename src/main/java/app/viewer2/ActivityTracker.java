/*
 * Keeps a reference to the foreground activity by listening to the application's activity
 * lifecycle callbacks: create, start and resume store the activity, and pause clears it to null.
 */
package app.viewer2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Null between a pause and the next create, start or resume, so readers must check for null
     * before use.
     */
    public Activity activity;

    public ActivityTracker(Application application, Activity activity) {
        this.activity = activity;
        // Registering here means the tracker gets callbacks as soon as it is constructed; nothing
        // in this class unregisters it.
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public final void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
    }

    @Override
    public final void onActivityDestroyed(@NonNull Activity activity) {

    }

    @Override
    public final void onActivityPaused(@NonNull Activity activity) {
        // Cleared on pause, so a paused activity is not handed out even though it still exists.
        this.activity = null;
    }

    @Override
    public final void onActivityResumed(@NonNull Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public final void onActivityStarted(@NonNull Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityStopped(@NonNull Activity activity) {

    }
}
