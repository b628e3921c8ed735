/*
 * Checks under Robolectric that the analytics manager builds trackers from the current channel's
 * analytics config and logs script events through them, and that it treats its trackers as stale
 * only when a channel's config would give different ones. Both tests register channels in the
 * shared ChannelManager singleton through the channel helper.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.context.AppContext;

import channel.ChannelManager;

import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.external.PSCChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
    /**
     * Registers a channel whose analytics map holds the same tracker under "PSCFirebaseAndroid"
     * and under "Unknown". The first test expects only the key "a1_PSCFirebaseAndroid_x", so a key
     * joins id, type and code, and the "Unknown" entry adds no tracker.
     */
    private static PSCChannel channel(String id, String code) {
        HashMap<String, Object> tracker = new HashMap<>();
        tracker.put("code", code);
        HashMap<String, Object> analytics = new HashMap<>();
        analytics.put("PSCFirebaseAndroid", new ArrayList<>(Collections.singletonList(tracker)));
        analytics.put("Unknown", new ArrayList<>(Collections.singletonList(tracker)));
        HashMap<String, Object> values = new HashMap<>();
        values.put("id", id);
        values.put("token", "t");
        values.put("name", "Channel " + id);
        values.put("analytics", analytics);
        ChannelManager.getInstance().putModel(new PSCChannelModel(values));
        return ChannelManager.getInstance().getChannelById(id);
    }

    @Test
    public void theCurrentChannelsTrackersReceiveTheScriptsEvents() {
        // Set in each test before the managers are used, since JUnit fixes no order between the
        // tests.
        AppContext.application = RuntimeEnvironment.getApplication();
        ChannelManager.getInstance().setCurrentChannel(channel("a1", "x"));
        AnalyticsManager analytics = AnalyticsManager.getInstance();
        assertEquals(Collections.singleton("a1_PSCFirebaseAndroid_x"), analytics.channels.keySet());

        // The logged message must carry both the event name and "User Interaction" under the
        // FirebaseAnalytics tag.
        analytics.logEvent("opened", 3, "cover", null);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("event opened") && log.msg.contains("User Interaction")));
    }

    @Test
    public void trackersAreDirtyOnlyWhenTheChannelsConfigGivesOtherOnes() {
        AppContext.application = RuntimeEnvironment.getApplication();
        PSCChannel channel = channel("a2", "y");
        AnalyticsManager analytics = AnalyticsManager.getInstance();
        // The manager is a singleton, so trackers left by the other test are cleared before
        // loading this channel.
        analytics.clearChannels();
        analytics.loadChannels(channel);
        assertFalse(analytics.channelsDirty(channel));
        // Channel "a3" with code "z" gives a different tracker key from the one loaded for "a2",
        // so the trackers count as dirty.
        assertTrue(analytics.channelsDirty(channel("a3", "z")));
    }
}
