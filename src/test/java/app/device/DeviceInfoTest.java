/*
 * Checks that DeviceInfo.canAllocate starts refusing once the bytes it has already granted,
 * counted in the static pendingBytes, pass a limit. It does so even though the ActivityManager
 * shadow reports 500 MB available above a 64 MB threshold, so the refusal comes from the pending
 * total rather than from low memory.
 */
package app.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import app.context.AppContext;
import element.Priority;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceInfoTest {
    @Test
    public void refusesOnceMoreThan30MegabytesArePending() {
        Application app = RuntimeEnvironment.getApplication();
        // AppContext.application is set to the same Robolectric application whose ActivityManager
        // shadow receives the memory info below.
        AppContext.application = app;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 500L << 20;
        info.threshold = 64L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        // pendingBytes is static and survives from earlier tests, so it is zeroed. That way the
        // first 20 MB request (20L << 20 = 20,971,520 bytes) starts from nothing and is granted.
        DeviceInfo.pendingBytes = 0;

        assertTrue(DeviceInfo.canAllocate(20L << 20, Priority.IMMEDIATE));
        // 40 MB are now pending since the last page change.
        assertFalse(DeviceInfo.canAllocate(20L << 20, Priority.IMMEDIATE));
    }
}
