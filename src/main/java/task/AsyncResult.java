/*
 * The callback lists, the outcome and the settled flag are guarded by the object's lock. resolve
 * and reject copy the matching list inside the lock and call the copy outside it. then and
 * onFailure either queue a callback or, once settled, call it directly with the stored value if
 * the outcome matches.
 */
package task;

import action.ActionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * An ActionResult settled by its maker: resolve or reject, once; later calls are ignored.
 * Callbacks run on the thread that settles it, or at once when added afterwards.
 */
public class AsyncResult<T> implements ActionResult {
    private final List<ResultCallback> successes = new ArrayList<>();
    private final List<FailureCallback> failures = new ArrayList<>();
    private boolean settled;
    private boolean failed;
    /**
     * Holds the result on success or the reason on failure; failed tells which one it is.
     */
    private Object value;

    public synchronized boolean isActive() {
        return !settled;
    }

    public final void resolve(T result) {
        List<ResultCallback> callbacks;
        synchronized (this) {
            if (settled) {
                return;
            }
            settled = true;
            value = result;
            callbacks = new ArrayList<>(successes);
        }
        for (ResultCallback callback : callbacks) {
            callback.onResult(result);
        }
    }

    public final void reject(Object reason) {
        List<FailureCallback> callbacks;
        synchronized (this) {
            if (settled) {
                return;
            }
            settled = true;
            failed = true;
            value = reason;
            callbacks = new ArrayList<>(failures);
        }
        for (FailureCallback callback : callbacks) {
            callback.onFail(reason);
        }
    }

    @Override
    public final AsyncResult<T> then(ResultCallback callback) {
        synchronized (this) {
            if (!settled) {
                successes.add(callback);
                return this;
            }
        }
        // settled was seen true under the lock, and failed and value were written in that same
        // locked block, so they no longer change. On a failed result this callback is simply not
        // called.
        if (!failed) {
            callback.onResult(value);
        }
        return this;
    }

    @Override
    public final AsyncResult<T> onFailure(FailureCallback callback) {
        synchronized (this) {
            if (!settled) {
                failures.add(callback);
                return this;
            }
        }
        if (failed) {
            callback.onFail(value);
        }
        return this;
    }
}
