package events;

/** Told when the channel's appearance or content has changed and the screen should refresh. */
public interface RefreshCallback {
    void refresh();
}
