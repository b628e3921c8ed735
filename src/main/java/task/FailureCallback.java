package task;

/** Gets the reason of a promise that failed. */
public interface FailureCallback {
    void onFail(Object reason);
}
