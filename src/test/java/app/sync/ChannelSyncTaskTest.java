/*
 * Runs the channel sync and switch tasks against the ContentServer from StandIn.start. The first
 * test saves channel 1 with no publications, makes it current while an Activity runs, and expects
 * ChannelSyncTask to end with a dialog because the server lists publications. The second test
 * switches to channel 1 and then channel 2 with ChannelSwitchTask and checks that channel 2 loads
 * with its publication.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import callback.GestureDispatcher;

import channel.ChannelManager;
import channel.ChannelSyncTest;

import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;

import contentserver.ContentServer;
import contentserver.StandIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandIn.App.class)
public class ChannelSyncTaskTest {
    private ContentServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void theRefreshAfterDisplayOffersTheUpdateWhenTheServerHasNewPublications() throws Exception {
        server = StandIn.start();
        // setup takes the Activity through create, start and resume before the sync runs.
        Robolectric.buildActivity(Activity.class).setup();
        // The device knows channel 1 without publications; the server lists two.
        HashMap<String, Object> values = new HashMap<>();
        values.put("id", "1");
        values.put("token", "local");
        values.put("name", "Demo channel");
        ChannelManager.getInstance().putModel(new PSCChannelModel(values));
        ChannelManager.getInstance().setCurrentChannel(ChannelManager.getInstance().getChannelById("1"));
        // No dialog exists before the task runs, so a non-null latest dialog afterwards came from
        // this sync.
        assertNull(ShadowDialog.getLatestDialog());

        new ChannelSyncTask().run();
        StandIn.await(() -> ShadowDialog.getLatestDialog() != null);
    }

    @Test
    public void aChannelNotSyncedYetIsSyncedWhenSwitchedToAfterAnother() throws Exception {
        server = StandIn.start();
        List<PSCChannel> loaded = new ArrayList<>();
        // onChannelLoaded counts the loads, while an error adds nothing to loaded.
        GestureDispatcher callback = new GestureDispatcher() {
            @Override
            public void onChannelLoaded(PSCChannel channel) {
                loaded.add(channel);
            }

            @Override
            public void onChannelError(PSCChannel channel, PSCException error) {
            }
        };
        new ChannelSwitchTask(ChannelSyncTest.channel("1", "local"), callback).run();
        StandIn.await(() -> loaded.size() == 1);
        PSCChannel second = ChannelSyncTest.channel("2", "local");
        new ChannelSwitchTask(second, callback).run();
        StandIn.await(() -> loaded.size() == 2);
        // Channel 2 had not been synced before its switch, yet it now holds one publication.
        assertEquals(1, second.getPublications().size());
    }
}
