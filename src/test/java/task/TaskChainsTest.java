/*
 * Checks how TaskChains.whenAll and ChainedTask settle when their AsyncResults are resolved or
 * rejected by hand. record() attaches callbacks that log each success value and failure reason
 * into two shared lists, and the tests compare these lists after each step.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import action.ActionResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TaskChainsTest {
    private final List<Object> results = new ArrayList<>();
    private final List<Object> failures = new ArrayList<>();

    /**
     * The lists are shared, so a test that records more than once sees every outcome together.
     */
    private void record(ActionResult result) {
        result.then(new ResultCallback() {
            @Override
            public void onResult(Object value) {
                results.add(value);
            }
        }).onFailure(new FailureCallback() {
            @Override
            public void onFail(Object reason) {
                failures.add(reason);
            }
        });
    }

    @Test
    public void whenAllSucceedsOnceEveryResultHasWithTheValuesInOrder() {
        AsyncResult<String> a = new AsyncResult<>();
        AsyncResult<String> b = new AsyncResult<>();
        record(TaskChains.whenAll(a, b));
        b.resolve("b");
        assertTrue(results.isEmpty());
        a.resolve("a");
        // whenAll yields one list with the values in argument order, a then b, even though b
        // resolved first.
        assertEquals(Arrays.asList((Object) Arrays.asList("a", "b")), results);
        // With nothing to wait for it succeeds at once.
        record(TaskChains.whenAll());
        // With no arguments, whenAll adds a second success at once.
        assertEquals(2, results.size());
    }

    @Test
    public void whenAllFailsWithTheFirstFailureAndSettlesOnce() {
        AsyncResult<String> a = new AsyncResult<>();
        AsyncResult<String> b = new AsyncResult<>();
        record(TaskChains.whenAll(a, b));
        // b's rejection settles the whole result, and a's later resolve and reject change nothing.
        b.reject("gone");
        a.resolve("a");
        a.reject("late");
        assertTrue(results.isEmpty());
        assertEquals(1, failures.size());
        Rejection rejection = (Rejection) failures.get(0);
        // The failure is wrapped in a Rejection that gives the index of the failed argument (1 for
        // b) and its reason.
        assertEquals(1, rejection.index);
        assertEquals("gone", rejection.reason);
    }

    @Test
    public void aChainRunsItsNextStepOnlyAfterTheFirstSucceeds() {
        final AsyncResult<String> first = new AsyncResult<>();
        final AsyncResult<String> next = new AsyncResult<>();
        final int[] started = {0};
        ResultSupplier step = new ResultSupplier() {
            @Override
            public ActionResult get() {
                started[0]++;
                return next;
            }
        };
        record(new ChainedTask<String>(first, step));
        // The step is not called when the chain is built. It runs once first succeeds, and the
        // chain then settles with the step's own result.
        assertEquals(0, started[0]);
        first.resolve("first");
        assertEquals(1, started[0]);
        assertTrue(results.isEmpty());
        next.resolve("done");
        assertEquals(Arrays.asList((Object) "done"), results);

        AsyncResult<String> failing = new AsyncResult<>();
        record(new ChainedTask<String>(failing, step));
        // After a failure the step is never called, so started stays 1. The reason passes through
        // unwrapped: null here, not a Rejection.
        failing.reject(null);
        assertEquals(1, started[0]);
        assertEquals(1, failures.size());
        assertNull(failures.get(0));
    }
}
