package app.context;

import android.app.Application;
import android.content.Context;

import app.config.AppConfig;

/**
 * Holds the application (set once at start) and the app settings read from AppConfig.
 */
public final class AppContext {
    public static Application application;
    public static String packageName;
    public static String versionName;
    public static int versionCode;
    /** Set while a channel sync is waiting to run. */
    public static boolean syncScheduled;

    public static Application getApplication() {
        return application;
    }

    public static Application getApp() {
        return application;
    }

    public static Application getInstance() {
        return application;
    }

    public static Context getContext() {
        return application;
    }

    public static String getAppId() {
        return application != null ? application.getPackageName() : packageName;
    }

    /** 2 is production: content comes from the base URL, else from the dev URL. */
    public static int getMode() {
        return getInt("app_mode", 2);
    }

    public static int getAppMode() {
        return getMode();
    }

    /** 1 is development: "dev" folders are used instead of "prod" ones. */
    public static int getEnvironment() {
        return getInt("app_environment", 0);
    }

    public static boolean useLocalServer() {
        return Boolean.parseBoolean(AppConfig.getString("use_local_server"));
    }

    public static boolean isLoginEnabled() {
        return Boolean.parseBoolean(AppConfig.getString("login_enabled"));
    }

    public static boolean isDebugMode() {
        return Boolean.parseBoolean(AppConfig.getString("debug_mode"));
    }

    public static boolean isChannelsDisabled() {
        return Boolean.parseBoolean(AppConfig.getString("channels_disabled"));
    }

    public static boolean isSyncScheduled() {
        return syncScheduled;
    }

    public static String getNotificationChannelId() {
        return AppConfig.getString("notification_channel_id");
    }

    private static int getInt(String name, int defaultValue) {
        String value = AppConfig.getString(name);
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
