/*
 * Caches publication p1 named Old, then subscribes a PublicationChannelClient to p1 on a
 * RealtimeServer. It publishes an update naming it New and waits for the cached model's name to
 * change. The model object is fetched once before the publish, so the update has to change that
 * cached instance in place.
 */
package app.publication3;

import static org.junit.Assert.assertEquals;

import app.context.AppContext;
import app.publication2.PublicationCache;

import com.dratazo.sdk.core.publications.PSCPublicationModel;

import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import realtime.RealtimeServer;

@RunWith(RobolectricTestRunner.class)
public class PublicationChannelClientTest {
    private final RealtimeServer server = new RealtimeServer();
    private PublicationChannelClient client;

    @After
    public void stop() {
        if (client != null && client.socket != null) client.socket.close();
        server.stop();
    }

    @Test
    public void anUpdateFromTheServerUpdatesTheCachedPublication() throws Exception {
        AppContext.application = RuntimeEnvironment.getApplication();
        HashMap<String, Object> values = new HashMap<>();
        values.put("id", "p1");
        values.put("name", "Old");
        PublicationCache.getInstance().add(new PSCPublicationModel(values));
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        client = new PublicationChannelClient(server.start(port));
        client.subscribe("p1");
        // Waits up to 200 × 50 ms, ten seconds, until the server counts a listener on p1, so the
        // publish below has a subscriber to reach.
        for (int i = 0; i < 200 && server.listeners("p1") == 0; i++) Thread.sleep(50);

        // The key field is update, and the nested publication carries the id p1 used to find the
        // cached model.
        server.publish("p1", "{\"key\":\"update\",\"publication\":{\"id\":\"p1\",\"name\":\"New\"}}");
        PSCPublicationModel model = PublicationCache.getInstance().findModelById("p1");
        for (int i = 0; i < 200 && !"New".equals(model.getName()); i++) Thread.sleep(50);
        assertEquals("New", model.getName());
    }
}
