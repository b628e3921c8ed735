/*
 * whenAll fills a TaskResults with one null slot per input. It then gives each input two
 * callbacks: on success, store the value at that input's index and count down; on failure, reject
 * the joined result.
 */
package task;

import action.ActionResult;

/** Joins results. */
public final class TaskChains {
    /**
     * Succeeds with every value, in order, once all results succeed (at once with none); fails
     * with a Rejection on the first failure.
     */
    public static AsyncResult<TaskResults> whenAll(ActionResult... results) {
        final AsyncResult<TaskResults> all = new AsyncResult<>();
        final TaskResults values = new TaskResults(results.length);
        // A one-element array, so the anonymous callbacks can decrement the shared count; it
        // changes only while the values lock is held.
        final int[] left = {results.length};
        for (int i = 0; i < results.length; i++) {
            values.add(null);
        }
        if (results.length == 0) {
            all.resolve(values);
        }
        for (int i = 0; i < results.length; i++) {
            final int index = i;
            results[i].then(new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    boolean done;
                    synchronized (values) {
                        values.set(index, result);
                        done = --left[0] == 0;
                    }
                    if (done) {
                        all.resolve(values);
                    }
                }
            }).onFailure(new FailureCallback() {
                @Override
                public void onFail(Object reason) {
                    // Only the first rejection settles all. Later failures, and a resolve that
                    // comes afterwards, are ignored by AsyncResult.
                    all.reject(new Rejection(index, reason));
                }
            });
        }
        return all;
    }
}
