package app.publication3;

import app.device.JsonUtil;
import app.logging.ErrorReporter;

import java.util.HashMap;
import java.util.TreeSet;

import vh.b_2;
import vh.o_2;
import vh.q_2;

import wh.a_2.a_3;

/**
 * channels is sorted and duplicate-free. It holds every subscription and is re-sent in full on
 * each "connect", so reconnects restore them.
 */
public class SocketClient {
    public o_2 socket = null;

    public TreeSet<String> channels = new TreeSet<>();

    public SocketClient(String host) {
        // A null host leaves socket null; every send is then dropped.
        if (host != null) {
            try {
                socket = b_2.a(host);
                socket.c(
                        "connect",
                        new a_3() {
                            @Override
                            public void a(Object... args) {
                                // An empty set sends nothing, so no empty registration goes out.
                                if (channels != null && channels.size() != 0) {
                                    HashMap<String, Object> parameters =
                                            new HashMap<>();
                                    parameters.put("channels", channels);
                                    sendToServer("register", parameters);
                                }
                            }
                        });

                socket.c(
                        "message",
                        new a_3() {
                            @Override
                            public void a(Object... args) {
                                SocketClient.this.onMessage(args);
                            }
                        });
                // Schedule the socket to connect
                di.a_2.a(new q_2(socket));
            } catch (Exception exception) {
                // Setup exceptions are swallowed. socket may stay null, or be set without both
                // handlers.
                ErrorReporter.getInstance().getClass();
            }
        }
    }

    /**
     * Subclasses override this; the base version throws NullPointerException for any message.
     */
    public void onMessage(Object... args) {
        throw null;
    }

    public final void addChannel(String channel) {
        if (channel != null && !channels.contains(channel)) {
            channels.add(channel);

            // When socket.b is false, the channel is only recorded and is sent with the next
            // "connect".
            if (socket != null ? socket.b : false) {
                TreeSet<String> join = new TreeSet<>();
                join.add(channel);

                if (join != null && join.size() != 0) {
                    HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put("channels", join);
                    sendToServer("register", parameters);
                }
            }
        }
    }

    public final void removeChannel(String channel) {
        if (channel != null && channels.contains(channel)) {
            channels.remove(channel);

            if(socket != null ? socket.b : false) {
                TreeSet<String> leave = new TreeSet<>();
                leave.add(channel);

                if (leave != null && leave.size() != 0) {
                    HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put("channels", leave);
                    sendToServer("unregister", parameters);
                }
            }
        }
    }

    /**
     * parameters are converted to a JSON string first. If that conversion returns null, or there
     * is no socket, the message is dropped.
     */
    public final void sendToServer(String type, HashMap<String, Object> parameters) {
        if (this.socket != null) {
            String jsonValues = JsonUtil.toJson(parameters, null);
            if (jsonValues != null) {
                this.socket.a(type, jsonValues);
            }
        }
    }
}
