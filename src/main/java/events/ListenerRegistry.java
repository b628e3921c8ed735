package events;

import java.util.ArrayList;

/** The app-wide lists of screens to tell of refreshes and of sort/filter changes. */
public final class ListenerRegistry {
    private static final ListenerRegistry instance = new ListenerRegistry();

    public final ArrayList<RefreshCallback> listeners = new ArrayList<>();
    public final ArrayList<SortFilterListener> sortFilterListeners = new ArrayList<>();

    public static ListenerRegistry getInstance() {
        return instance;
    }
}
