/*
 * Static, lazily cached queries about the device: locale, largest EGL surface width, system bar
 * sizes, runtime type, free memory, tablet layout and OpenGL ES support. A field set to -1 means
 * it has not been computed yet. Each getter fills its field on the first call and returns the
 * cached value after that, so the results never refresh. updateSystemBarSizes needs an activity
 * and writes the bar size fields for other code to read. canAllocate checks memory and also adds
 * to the running pendingBytes total.
 */
package app.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;
import android.view.Display;

import app.context.AppContext;
import element.Priority;
import reporting.ErrorReporter;

import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public final class DeviceInfo {
    /**
     * Running total of the bytes passed to canAllocate; each call adds to it.
     */
    public static long pendingBytes;
    /**
     * Filled by updateSystemBarSizes with the navigation_bar_height dimension, in pixels.
     */
    public static int memoryThreshold;

    public static int glEsVersion = -1;
    public static int tabletLayout = -1;
    public static int maxTextureSize = -1;
    public static int artRuntime = -1;
    public static float density = -1.0F;
    public static int screenOrientation = -1;
    public static int deviceClass = -1;
    public static int statusBarHeight = 0;
    public static int navigationBarSize = 0;

    public static Locale getLocale() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList list = AppContext.getApplication().getResources().getConfiguration().getLocales();
            // From API 24, the first entry of the configuration's locale list is the primary
            // locale. Older versions expose a single locale field instead.
            return list.get(0);
        } else {
            return AppContext.getApplication().getResources().getConfiguration().locale;
        }
    }

    public static int getMaxTextureSize() {
        if(maxTextureSize == -1) {
            int[] nums = new int[2];
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // nums receives the EGL major and minor version, which is not used again.
            egl.eglInitialize(dpy, nums);

            int[] configsNum = new int[1];
            // The first call passes a null array and only counts the configs. The second call
            // fills an array of that size.
            egl.eglGetConfigs(dpy, null, 0, configsNum);
            EGLConfig[] configs = new EGLConfig[configsNum[0]];
            egl.eglGetConfigs(dpy, configs, configsNum[0], configsNum);

            int[] value = new int[1];
            int maximum = 0;

            // The largest EGL_MAX_PBUFFER_WIDTH across all configs is taken as the texture limit.
            for (int i = 0; i < configsNum[0]; i++) {
                egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
                if(maximum < value[0]) {
                    maximum = value[0];
                }
            }

            egl.eglTerminate(dpy);

            // The result is at least 2048. With zero configs, maximum stays 0 and 2048 is used; a
            // reported 4096 is kept as 4096.
            maxTextureSize = Math.max(maximum, 2048);
        }

        return maxTextureSize;
    }

    /**
     * Compares the real display size with the usable size and reads system dimension resources,
     * all in pixels. A resource id of 0 means the resource is absent, and the field then keeps its
     * earlier value.
     */
    public static void updateSystemBarSizes(Activity activity) {
        Resources resources = activity.getResources();

        Display display = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);
        int realHeight = realMetrics.heightPixels;
        int realWidth = realMetrics.widthPixels;

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int displayHeight = metrics.heightPixels;
        int displayWidth = metrics.widthPixels;

        // A navigation bar is present when the usable area is smaller than the real display
        boolean priorityCriteria = realWidth - displayWidth > 0 || realHeight - displayHeight > 0;
        if(priorityCriteria) {
            // When the masked screen layout size is 3 or more, the landscape navigation height
            // becomes navigationBarSize. Otherwise the navigation bar width is used.
            boolean tabletLayout = (resources.getConfiguration().screenLayout & 15) >= 3;
            int navSizeIdentifier = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if(navSizeIdentifier > 0) {
                memoryThreshold = resources.getDimensionPixelSize(navSizeIdentifier);
            }

            if(tabletLayout) {
                navSizeIdentifier = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
                if(navSizeIdentifier > 0) {
                    navigationBarSize = resources.getDimensionPixelSize(navSizeIdentifier);
                }
            } else {
                navSizeIdentifier = resources.getIdentifier("navigation_bar_width", "dimen", "android");
                if(navSizeIdentifier > 0) {
                    navigationBarSize = resources.getDimensionPixelSize(navSizeIdentifier);
                }
            }
        }

        // The status bar height is read whether or not a navigation bar was detected.
        int statusIdentifier = resources.getIdentifier("status_bar_height", "dimen", "android");
        if(statusIdentifier > 0) {
            statusBarHeight = resources.getDimensionPixelSize(statusIdentifier);
        }
    }

    public static Boolean isArtRuntime() {
        if(artRuntime == -1) {
            String verStr = System.getProperty("java.vm.version");
            // A java.vm.version starting with 2 is cached as ART (1). A null version or any other
            // prefix is cached as 0.
            if(verStr != null && verStr.startsWith("2")) {
                artRuntime = 1;
            } else {
                artRuntime = 0;
            }
        }

        return artRuntime == 1;
    }

    /**
     * mem is in bytes. Example: 500 MB available, a 100 MB system threshold, mem of 10 MB and no
     * earlier calls give newVal 490. An IMMEDIATE request needs 100, and any other request needs
     * 200 and also an ART runtime, so both pass.
     */
    public static boolean canAllocate(long mem, Priority p_priority) {
        ActivityManager manager = (ActivityManager) AppContext.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);

        // The request is counted before any check, so refused requests still add to the total.
        pendingBytes += mem;
        // Sizes in megabytes; non-immediate requests keep twice the system low-memory threshold free
        int threshold = (int) (info.threshold / (1024*1024)) * 2;
        long availableMb = info.availMem / (1024*1024);
        // This local shadows the static field. newVal uses the local per-request size, while the
        // 30 MB check below uses the static total.
        long pendingBytes = mem / (1024*1024);
        ErrorReporter.getInstance().getClass();
        p_priority.toString();

        long newVal = availableMb - pendingBytes;
        // More than 30 MB requested since the last page change is refused.
        boolean deniedByPendingBytes = DeviceInfo.pendingBytes / (1024*1024) > 30L;

        if(deniedByPendingBytes) {
            return false;
        } else {
            if(p_priority == Priority.IMMEDIATE) {
                threshold = (int) (info.threshold / (1024*1024));
            } else {
                // Non-immediate requests on a runtime that is not ART are refused, whatever the
                // free memory.
                if(!isArtRuntime()) {
                    return false;
                }
            }

            // Integer division by a megabyte truncates, so a request of under 1 MB subtracts
            // nothing.
            return newVal >= (long) threshold;
        }
    }

    public static boolean isTablet() {
        if(tabletLayout == -1) {
            Context appContext = AppContext.getApplication();
            // Set to 0 first, so a missing application context is cached as not a tablet.
            tabletLayout = 0;
            if(appContext != null) {
                boolean layoutSize = (appContext.getResources().getConfiguration().screenLayout & 15) >= 3;
                if(layoutSize) {
                    try {
                        Configuration config = appContext.getResources().getConfiguration();
                        // A large layout counts as a tablet only when its smallest width is 600 dp
                        // or more. If reading that throws, the large layout alone decides.
                        tabletLayout = config.smallestScreenWidthDp >= 600 ? 1 : 0;
                    } catch (Exception e) {
                        tabletLayout = 1;
                    }
                }
            }
        }

        return tabletLayout == 1;
    }

    public static boolean supportsGles3() {
        if(glEsVersion == -1) {
            try {
                ActivityManager activityManager = (ActivityManager) AppContext.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
                if(activityManager != null) {
                    ConfigurationInfo configInfo = activityManager.getDeviceConfigurationInfo();
                    // A reported version of 0 is replaced by 1, as are a null manager and any
                    // exception. All three cases then report no GLES 3 support.
                    if(configInfo.reqGlEsVersion != 0) {
                        glEsVersion = configInfo.reqGlEsVersion;
                    } else {
                        glEsVersion = 1;
                    }
                } else {
                    glEsVersion = 1;
                }
            } catch (Exception e) {
                glEsVersion = 1;
            }
        }

        return glEsVersion >= 0x30000;
    }
}
