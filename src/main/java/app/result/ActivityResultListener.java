package app.result;

/**
 * A unit that has put a screen or overlay over the project (camera, full-screen video); the
 * activity's back stack closes it on back or when the project closes.
 */
public interface ActivityResultListener {
    void close();
}
