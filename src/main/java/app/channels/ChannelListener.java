package app.channels;

/**
 * Hears the realtime server's answer for one channel ("success" or "failure").
 */
public interface ChannelListener {
    void onSuccess();

    void onFailure();
}
