/*
 * Connects a ChannelClient to a RealtimeServer on a free port. It checks that a listener put in
 * channelListeners before subscribe hears onSuccess, and that removeListener makes the server drop
 * the client from channel c1. Any open client socket and the server are closed after the test.
 */
package app.publication3;

import static org.junit.Assert.assertEquals;

import app.channels.ChannelListener;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import realtime.RealtimeServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelClientTest {
    private final RealtimeServer server = new RealtimeServer();
    private ChannelClient client;

    @After
    public void stop() {
        if (client != null && client.socket != null) client.socket.close();
        server.stop();
    }

    @Test
    public void aChannelRegisteredBeforeConnectingIsSentOnConnectAndItsListenerHearsTheAnswer() throws Exception {
        int port;
        // Opens and closes a ServerSocket on port 0 only to learn a free port for the
        // RealtimeServer.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = server.start(port);
        // Room for two answers, so a failure arriving after the success would not make add throw.
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(2);
        client = new ChannelClient(url);
        client.channelListeners.put("c1", new ChannelListener() {
            @Override
            public void onSuccess() {
                answers.add("success");
            }

            @Override
            public void onFailure() {
                answers.add("failure");
            }
        });
        client.subscribe("c1");
        assertEquals("success", answers.poll(10, TimeUnit.SECONDS));

        // Leaving the channel takes the client out of the server's room.
        client.removeListener("c1");
        // Polls up to 100 times at 50 ms, about five seconds, because the server notices the leave
        // asynchronously.
        for (int i = 0; i < 100 && server.listeners("c1") > 0; i++) Thread.sleep(50);
        assertEquals(0, server.listeners("c1"));
    }
}
