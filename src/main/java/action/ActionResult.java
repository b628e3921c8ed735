package action;

import task.FailureCallback;
import task.ResultCallback;

/**
 * The outcome of a unit action (bind, events, allocation): a promise that later succeeds with a
 * value or fails with a reason. Callbacks added after it has settled run at once.
 */
public interface ActionResult {
    ActionResult then(ResultCallback callback);

    ActionResult onFailure(FailureCallback callback);
}
