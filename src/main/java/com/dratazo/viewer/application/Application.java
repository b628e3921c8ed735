package com.dratazo.viewer.application;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dratazo.sdk.external.PSCViewer;

import app.viewer2.ActivityTracker;

/**
 * The app's Application: hands itself to the viewer and tracks the foreground activity, which
 * callers use to start activities and show dialogs.
 */
public class Application extends android.app.Application {
    public static Application instance;
    /** The version text of the navigation menu, built once by NavigationMenuFragment. */
    public static String versionLabel;

    public ActivityTracker tracker;

    public static Drawable getDefaultIcon() {
        return instance.getPackageManager().getApplicationIcon(instance.getApplicationInfo());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        tracker = new ActivityTracker(this, null);
        PSCViewer.setApplication(this);
    }

    /** The foreground activity, or the application while none is in front. */
    public Context getContext() {
        return tracker != null && tracker.activity != null ? tracker.activity : this;
    }

    public Context getCurrentContext() {
        return getContext();
    }
}
