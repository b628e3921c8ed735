package task;

/**
 * Work handed to a download, run once the download is done (CacheItem.task).
 */
public abstract class DelayedTask implements Runnable {
    /** The int is the call site's number and changes nothing. */
    public DelayedTask(int site) {
    }
}
