package task;

import action.ActionResult;

/**
 * Runs the next step once the first result succeeds and settles as that step does. A failure of
 * the first result skips the step and fails the chain.
 */
public final class ChainedTask<T> extends AsyncResult<T> {
    public ChainedTask(ActionResult first, final ResultSupplier next) {
        final FailureCallback fail = new FailureCallback() {
            @Override
            public void onFail(Object reason) {
                reject(reason);
            }
        };
        first.then(new ResultCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onResult(Object result) {
                next.get().then(new ResultCallback() {
                    @Override
                    public void onResult(Object value) {
                        resolve((T) value);
                    }
                }).onFailure(fail);
            }
        }).onFailure(fail);
    }
}
