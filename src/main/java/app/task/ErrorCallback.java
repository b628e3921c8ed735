/*
 * Callback receiving an Exception; NoOpErrorCallback discards it for callers needing no handling.
 */
package app.task;

public interface ErrorCallback {
    void onError(Exception e);

    final class NoOpErrorCallback implements ErrorCallback {
        @Override
        public final void onError(Exception ignored) {

        }
    }
}
