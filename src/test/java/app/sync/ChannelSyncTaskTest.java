package app.sync;

import static org.junit.Assert.assertNull;

import android.app.Activity;

import channel.ChannelManager;

import com.dratazo.sdk.core.channels.PSCChannelModel;

import contentserver.ContentServer;
import contentserver.StandIn;

import java.util.HashMap;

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
        Robolectric.buildActivity(Activity.class).setup();
        // The device knows channel 1 without publications; the server lists two.
        HashMap<String, Object> values = new HashMap<>();
        values.put("id", "1");
        values.put("token", "local");
        values.put("name", "Demo channel");
        ChannelManager.getInstance().putModel(new PSCChannelModel(values));
        ChannelManager.getInstance().setCurrentChannel(ChannelManager.getInstance().getChannelById("1"));
        assertNull(ShadowDialog.getLatestDialog());

        new ChannelSyncTask().run();
        StandIn.await(() -> ShadowDialog.getLatestDialog() != null);
    }
}
