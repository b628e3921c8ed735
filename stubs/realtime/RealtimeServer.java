package realtime;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the realtime server, which can't be had here: a socket.io server on loopback
 * (netty-socketio; a build-time dependency of this stand-in only). Clients send "register" and
 * "unregister" with {"channels":[...]} and join or leave those rooms, each answered with
 * {"channel", "data":"success"}; "echo" with {"channels", "message"} and publish send
 * {"channel", "data"} as a "message" to a channel's room.
 * Run: java realtime.RealtimeServer [PORT]
 */
public final class RealtimeServer {
    public SocketIOServer server;

    public static void main(String[] args) {
        System.out.println(new RealtimeServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8082));
    }

    /** Starts on the loopback address and returns the URL for the client. */
    public String start(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addEventListener("register", String.class, (client, data, ack) -> {
            for (String channel : channels(data)) {
                client.joinRoom(channel);
                client.sendEvent("message", message(channel, "success"));
            }
        });
        server.addEventListener("unregister", String.class, (client, data, ack) -> {
            for (String channel : channels(data)) client.leaveRoom(channel);
        });
        server.addEventListener("echo", String.class, (client, data, ack) -> {
            String text = new JSONObject(data).optString("message");
            for (String channel : channels(data)) publish(channel, text);
        });
        server.start();
        return "http://127.0.0.1:" + port;
    }

    /** Sends data to every client registered on the channel. */
    public void publish(String channel, String data) {
        server.getRoomOperations(channel).sendEvent("message", message(channel, data));
    }

    /** The number of clients registered on the channel. */
    public int listeners(String channel) {
        return server.getRoomOperations(channel).getClients().size();
    }

    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private static Map<String, String> message(String channel, String data) {
        Map<String, String> message = new HashMap<>();
        message.put("channel", channel);
        message.put("data", data);
        return message;
    }

    private static String[] channels(String data) throws Exception {
        JSONArray list = new JSONObject(data).optJSONArray("channels");
        String[] channels = new String[list == null ? 0 : list.length()];
        for (int i = 0; i < channels.length; i++) channels[i] = list.getString(i);
        return channels;
    }
}
