/*
 * Groups thin wrappers over app utilities into six helper objects: activity views, theme colors,
 * device type, in-app notifications, resources and task scheduling. Each helper is created lazily
 * by its upper-case static accessor. The accessors are synchronized on the class, so concurrent
 * first calls share one instance. The helpers hold no state of their own; colors live in the
 * shared ThemeColors instance and scheduling goes through MainThreadExecutor.
 */
package com.dratazo.sdk.external;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import app.device.ActivityHelper;
import app.device.DeviceInfo;
import app.device.ActivityNotifier;
import app.device.MainThreadExecutor;
import device.MenuColorizer;

import app.theme.ThemeColors;

import app.context.AppContext;

import java.util.concurrent.TimeUnit;

import resources.ResourceLoader;

public class PSCHelper {
    /**
     * These fields are public for direct reads, but each stays null until its accessor has run
     * once, so code that reads a field instead of calling the accessor can see null.
     */
    public static PSCResourceHelper res = null;
    public static PSCDeviceHelper device = null;
    public static PSCActivityHelper activity = null;
    public static PSCThreadHelper thread = null;
    public static PSCAppearanceHelper appearance = null;
    public static PSCNotificationHelper notification = null;

    public enum PSCNotificationType {
        Warning,
        Success,
        Notify,
        Error
    }


    public static synchronized PSCActivityHelper ACTIVITY() {
        if (null == activity) {
            activity = new PSCActivityHelper();
        }
        return activity;
    }

    public static synchronized PSCAppearanceHelper APPEARANCE() {
        if (null == appearance) {
            appearance = new PSCAppearanceHelper();
        }
        return appearance;
    }

    public static synchronized PSCDeviceHelper DEVICE() {
        if (null == device) {
            device = new PSCDeviceHelper();
        }
        return device;
    }

    public static synchronized PSCNotificationHelper NOTIFICATION() {
        if (null == notification) {
            notification = new PSCNotificationHelper();
        }
        return notification;
    }

    public static synchronized PSCResourceHelper RESOURCE() {
        if (null == res) {
            res = new PSCResourceHelper();
        }
        return res;
    }

    public static synchronized PSCThreadHelper THREAD() {
        if (null == thread) {
            thread = new PSCThreadHelper();
        }
        return thread;
    }


    public static class PSCActivityHelper {
        public void hideSystemUI(Activity activity) {
            ActivityHelper.applyFullscreen(activity, 0);
        }

        @Nullable
        public View getRootView(Activity activity) {
            // Returns the first child of the activity's content frame. It returns null when the
            // activity is null, the frame is not found or the frame has no child yet.
            if (null != activity) {
                ViewGroup view = activity.findViewById(android.R.id.content);
                if (null != view) {
                    return view.getChildAt(0);
                }
            }
            return null;
        }
    }

    public enum PSCAppearanceColor {
        PRIMARY,
        SECONDARY,
        ACCENT
    }

    public static class PSCAppearanceHelper {
        public void setColor(PSCAppearanceColor psc, int color) {
            // Writes straight into the shared color map, so the value holds for every later
            // getColor call until reset calls initColors.
            ThemeColors.getInstance().colors.put(psc, color);
        }

        @ColorInt
        public int getColor(PSCAppearanceColor psc) {
            return ThemeColors.getInstance().getColor(psc);
        }

        public void reset() {
            ThemeColors.getInstance().initColors();
        }
    }

    public static class PSCDeviceHelper {
        public boolean isTablet() {
            return DeviceInfo.isTablet();
        }
    }

    public static class PSCNotificationHelper {
        public void clear(Activity activity) {
            ActivityNotifier.clear(activity);
        }

        public void show(Activity activity, PSCNotificationType type, String message, int duration, @Nullable ViewGroup parent) {
            ActivityNotifier.show(activity, type, message, duration, parent, null);
        }
    }

    public static class PSCResourceHelper {
        public Drawable getDrawable(int id) {
            return ResourceLoader.getDrawable(id, false);
        }

        public String getString(String str) {
            return ResourceLoader.getString(str);
        }

        public void colorMenu(Activity activity, Menu menu, @ColorInt int color) {
            MenuColorizer.colorMenu(activity, menu, color);
        }

        public Drawable colorDrawable(Drawable drawable, @ColorInt int color) {
            // A null drawable is returned as null; otherwise the tint is applied through the
            // compat wrapper and the same object that was passed in is returned.
            if (null != drawable) {
                DrawableCompat.setTint(DrawableCompat.wrap(drawable), color);
            }
            return drawable;
        }

        /**
         * Falls back to false when there is no application context or the lookup throws, as
         * Resources does for an unknown id, so callers cannot tell a false resource from a missing
         * one.
         */
        public boolean getBoolean(int id) {
            Context context = AppContext.getContext();
            boolean val = false;

            if (context != null) {
                try {
                    val = context.getResources().getBoolean(id);
                } catch (Exception ignore) {
                }
            }

            return val;
        }

        public Drawable getDrawable(int id, boolean tint) {
            return ResourceLoader.getDrawable(id, tint);
        }

        /**
         * Same fallback as getBoolean, but the result is null, so callers must check for it.
         */
        public String getString(int id) {
            Context context = AppContext.getContext();
            String str = null;

            if (context != null) {
                try {
                    str = context.getResources().getString(id);
                } catch (Exception ignore) {
                }
            }

            return str;
        }
    }

    public static class PSCThreadHelper {
        public void runOnBackgroundThread(@Nullable Runnable runnable) {
            // Null runnables are dropped silently rather than handed to the executor.
            if (null != runnable) {
                MainThreadExecutor.runOnBackgroundThread(runnable);
            }
        }

        public void runOnUiThread(@Nullable Runnable runnable) {
            if (null != runnable) {
                MainThreadExecutor.runOnUiThread(runnable);
            }
        }

        /**
         * The delay is in milliseconds; for example 500 schedules the runnable on the background
         * executor to start no earlier than half a second later.
         */
        public void runOnBackgroundThread(@Nullable Runnable runnable, long delay) {
            if (null != runnable) {
                MainThreadExecutor.backgroundExecutor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
            }
        }

        public void runOnUiThread(@Nullable Runnable runnable, long delay) {
            if (null != runnable) {
                // Posted on the UI handler with the same millisecond delay, so the runnable runs
                // on the main thread after at least that time.
                MainThreadExecutor.uiHandler.postDelayed(runnable, delay);
            }
        }
    }

}
