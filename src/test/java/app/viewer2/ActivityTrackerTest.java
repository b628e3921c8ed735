/*
 * Checks that an ActivityTracker built on the application holds the Activity Robolectric brings to
 * the foreground and clears it when that Activity pauses.
 */
package app.viewer2;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {
    @Test
    public void holdsTheForegroundActivityAndDropsItOnPause() {
        // Created before the Activity so it observes the Activity's lifecycle from the start; the
        // second argument is null.
        ActivityTracker tracker = new ActivityTracker(RuntimeEnvironment.getApplication(), null);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertSame(controller.get(), tracker.activity);
        controller.pause();
        assertNull(tracker.activity);
    }
}
