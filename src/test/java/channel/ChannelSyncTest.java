/*
 * Syncs channels against the ContentServer and checks the resulting publication list, the channel
 * type, and the error each failure gives. channel() adds a channel from an id and token through
 * ChannelManager, and sync() runs synchronize and blocks until one callback answers, returning the
 * error or null. Both helpers are static, so other test classes reuse them. The tests cover
 * adding, renaming and removing publications, the errors for no server, a wrong token and no
 * network, and a sync of channel 2 while channel 1's own sync is running.
 */
package channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import app.publication2.PublicationCache;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;

import contentserver.ContentServer;
import contentserver.StandIn;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A channel's sync from the content server (ChannelWrapper, PublicationsUpdateTask). */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandIn.App.class)
public class ChannelSyncTest {
    /**
     * Stays null in a test that runs without a server, and stop() then skips it.
     */
    ContentServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    public static PSCChannel channel(String id, String token) {
        HashMap<String, String> params = new HashMap<>();
        params.put("channel_id", id);
        params.put("channel_token", token);
        return ChannelManager.getInstance().addChannelFromMap(params);
    }

    /** The sync's error, or null when it completed. */
    public static PSCException sync(PSCChannel channel) throws Exception {
        // One slot filled by either callback, with the text done on success or the PSCException on
        // failure, so any non-null value ends the wait.
        Object[] result = new Object[1];
        channel.synchronize(new PSCChannel.PSCChannelCompleteCallback() {
            @Override
            public void onComplete(Object object) {
                result[0] = "done";
            }

            @Override
            public void onError(PSCException error) {
                result[0] = error;
            }
        }, true);
        StandIn.await(() -> result[0] != null);
        // A string result means the sync completed, which maps to null.
        return result[0] instanceof PSCException ? (PSCException) result[0] : null;
    }

    @Test
    public void addsUpdatesAndRemovesPublications() throws Exception {
        server = StandIn.start();
        PSCChannel channel = channel("1", "local");
        assertNull(sync(channel));
        // At first the server's channel 1 lists two publications and has the type Multiple.
        assertEquals(2, channel.getPublications().size());
        assertEquals(PSCChannel.PSCChannelType.Multiple, channel.getType());

        // The rewritten files rename pub-a and make the channel single, listing pub-a only. The
        // next sync must therefore rename one publication, drop pub-b and change the type.
        StandIn.write(server, "publications/pub-a.json", "{\"id\":\"pub-a\",\"name\":\"Renamed\",\"folders\":[{\"id\":"
                + "\"fold-a\",\"type\":\"mobile\",\"status\":\"prod\",\"updated_at\":\"2024-06-01T10:00:00Z\"}]}");
        StandIn.write(server, "channels/1.json", "{\"id\":\"1\",\"token\":\"local\",\"name\":\"Demo\",\"type\":\"single\","
                + "\"publicationsIds\":[\"pub-a\"]}");
        assertNull(sync(channel));
        ArrayList<PSCPublication> publications = channel.getPublications();
        assertEquals(1, publications.size());
        assertEquals("Renamed", publications.get(0).getName());
        assertEquals(PSCChannel.PSCChannelType.Single, channel.getType());
        // pub-b leaves PublicationCache as well as the channel's list.
        assertNull(PublicationCache.getInstance().findPublicationById("pub-b"));
    }

    @Test
    public void reportsEachError() throws Exception {
        // No server has been started yet, so the request fails as WebServiceFailed.
        assertEquals(PSCException.PSCExceptionType.WebServiceFailed, sync(channel("1", "local")).getType());

        server = StandIn.start();
        // The server answers a wrong token without a channel.
        assertEquals(PSCException.PSCExceptionType.ChannelIsNull, sync(channel("2", "wrong")).getType());

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the sync stops at NoInternetConnection even though the server is
        // up.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(PSCException.PSCExceptionType.NoInternetConnection, sync(channel("1", "local")).getType());
    }

    @Test
    public void aChannelSyncedWhileTheDefaultOneSyncsStillCompletes() throws Exception {
        server = StandIn.start();
        PSCChannel main = channel("1", "local");
        PSCChannel other = channel("2", "local");
        // The default channel's own sync is still running when the other one asks for it.
        main.synchronize(null, true);
        assertNull(sync(other));
        assertEquals(1, other.getPublications().size());
    }
}
