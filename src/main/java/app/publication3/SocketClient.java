/*
 * Base Socket.IO client that keeps a sorted set of channel names in step with the server. For a
 * non-null host, the constructor creates the socket and installs two handlers. The first sends the
 * whole channel set as "register" on every connect, so a reconnect restores all subscriptions. The
 * second passes "message" events to onMessage, which each subclass overrides. subscribe and
 * unsubscribe always update the set, but emit a single-channel "register" or "unregister" only
 * while connected. emit serializes the parameters to a JSON string.
 */
package app.publication3;

import app.device.JsonUtil;
import reporting.ErrorReporter;

import java.util.HashMap;
import java.util.TreeSet;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

public class SocketClient {
    public Socket socket = null;

    /**
     * Sorted and free of duplicates; this set is what the connect handler re-sends.
     */
    public TreeSet<String> channels = new TreeSet<>();

    public SocketClient(String host) {
        if (host != null) {
            try {
                socket = IO.socket(host);
                socket.on(
                        "connect",
                        new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                // An empty channel set sends no register event on connect.
                                if (channels != null && channels.size() != 0) {
                                    HashMap<String, Object> parameters =
                                            new HashMap<>();
                                    parameters.put("channels", channels);
                                    emit("register", parameters);
                                }
                            }
                        });

                socket.on(
                        "message",
                        new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                SocketClient.this.onMessage(args);
                            }
                        });
                // Schedule the socket to connect
                socket.connect();
            } catch (Exception exception) {
                // Setup exceptions are reported, not rethrown. socket may stay null, or be set
                // without both handlers.
                ErrorReporter.getInstance().reportError(exception);
            }
        }
    }

    public void onMessage(Object... args) {
        // Throws a NullPointerException; the subclasses shown replace this method.
        throw null;
    }

    public final void subscribe(String channel) {
        // A channel that is already subscribed is ignored, so it is never registered twice.
        if (channel != null && !channels.contains(channel)) {
            channels.add(channel);

            // While not connected, the channel is only recorded and is sent with the next
            // "connect".
            if (socket != null ? socket.connected() : false) {
                TreeSet<String> join = new TreeSet<>();
                join.add(channel);

                if (join != null && join.size() != 0) {
                    HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put("channels", join);
                    emit("register", parameters);
                }
            }
        }
    }

    public final void unsubscribe(String channel) {
        // Unknown or null channels are ignored, and nothing is sent for them.
        if (channel != null && channels.contains(channel)) {
            channels.remove(channel);

            if(socket != null ? socket.connected() : false) {
                TreeSet<String> leave = new TreeSet<>();
                leave.add(channel);

                if (leave != null && leave.size() != 0) {
                    HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put("channels", leave);
                    emit("unregister", parameters);
                }
            }
        }
    }

    public final void emit(String type, HashMap<String, Object> parameters) {
        // Without a socket, or when serialization returns null, the event is dropped without
        // notice.
        if (this.socket != null) {
            String jsonValues = JsonUtil.toJson(parameters, null);
            if (jsonValues != null) {
                this.socket.emit(type, jsonValues);
            }
        }
    }
}
