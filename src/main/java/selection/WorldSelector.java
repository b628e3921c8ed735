package selection;

/**
 * A project view that shows one world at a time: the folder list or the world pager.
 */
public interface WorldSelector {
    int getCurrentPosition();

    void setCurrentPosition(int position);

    String getCurrentWorldId();

    /** Shows the current world again. */
    void refreshCurrentWorld();

    void clear();
}
