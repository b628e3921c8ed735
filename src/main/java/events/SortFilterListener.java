package events;

/** Told when the publication list's sort order or filter has changed. */
public interface SortFilterListener {
    enum SortFilterEvent {
        SORT_NOTIFICATION,
        FILTER_NOTIFICATION
    }

    void onSortFilterEvent(SortFilterEvent event);
}
