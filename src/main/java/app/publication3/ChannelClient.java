/*
 * Singleton socket client that routes channel status messages to listeners keyed by channel name.
 * getInstance resolves the realtime host from HostConfig, then from the stored psc_popeye_host
 * setting, then from a built-in default, and creates the single instance. onMessage reads each
 * message's channel and data fields and calls the listener's onSuccess or onFailure.
 * removeListener drops a listener and unsubscribes its channel from the server.
 */
package app.publication3;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.channels.ChannelListener;
import app.config.AppConfig;
import reporting.ErrorReporter;
import app.network.HostConfig;

public final class ChannelClient extends SocketClient {

    public static ChannelClient instance = null;

    /**
     * Keys are channel names, the same strings passed to subscribe and unsubscribe.
     */
    public HashMap<String, ChannelListener> channelListeners = null;

    public static ChannelClient getInstance() {
        if (instance == null) {
            if (HostConfig.popeyeHost == null) {
                String storedPopeyeHost = AppConfig.getString("psc_popeye_host");
                // The resolved host is stored back into HostConfig, so the lookup happens only
                // once.
                HostConfig.popeyeHost =
                        (storedPopeyeHost != null) ? storedPopeyeHost : "https://realtime.example";
            }
            instance = new ChannelClient(HostConfig.popeyeHost);
        }

        return instance;
    }

    public ChannelClient(String host) {
        super(host);
        channelListeners = new HashMap<>();
    }

    @Override
    public final void onMessage(Object... args) {
        final JSONObject data = (JSONObject) args[0];
        if (data != null) {
            try {
                // A missing "channel" or "data" field throws JSONException; the message is then
                // logged and dropped.
                String channel = data.getString("channel");
                String status = data.getString("data");

                ErrorReporter.getInstance().getClass();

                ChannelListener listener = channelListeners.get(channel);
                if (listener != null) {
                    // Statuses other than "success" and "failure", and channels without a
                    // listener, are ignored.
                    if(status.equals("success") || status.equals("failure")) {
                        if (status.equals("success")) {
                            listener.onSuccess();
                        } else if(status.equals("failure")){
                            listener.onFailure();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public final void removeListener(String listenerKey) {
        if (listenerKey != null) {
            if (channelListeners.containsKey(listenerKey)) {
                channelListeners.remove(listenerKey);
            }
        }
        // Runs even when no listener was registered; unsubscribe ignores null and unknown
        // channels.
        unsubscribe(listenerKey);
    }
}
