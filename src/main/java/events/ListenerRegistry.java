package events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app-wide lists of screens to tell of refreshes and of sort/filter changes. Screens register
 * on the main thread while channel work notifies from the background, so the lists are
 * copy-on-write.
 */
public final class ListenerRegistry {
    private static final ListenerRegistry instance = new ListenerRegistry();

    public final List<RefreshCallback> listeners = new CopyOnWriteArrayList<>();
    public final List<SortFilterListener> sortFilterListeners = new CopyOnWriteArrayList<>();

    public static ListenerRegistry getInstance() {
        return instance;
    }
}
