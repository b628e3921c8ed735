/*
 * Extends ErrorCallback with onComplete, letting one object receive both error and completion
 * calls.
 */
package app.task;

public interface CompletableErrorCallback extends ErrorCallback {
    void onComplete();
}
