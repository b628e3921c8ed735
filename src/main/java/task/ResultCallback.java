package task;

/** Gets the value of a promise that succeeded. */
public interface ResultCallback {
    void onResult(Object result);
}
