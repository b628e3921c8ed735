package task;

import action.ActionResult;

/** Starts the next step of a chain and hands back its result. */
public interface ResultSupplier {
    ActionResult get();
}
