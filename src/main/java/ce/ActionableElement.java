package ce;

import action.ActionResult;

/**
 * A unit that is busy on the folder screen's opening: the screen keeps its loading overlay up
 * until every such unit's result has succeeded.
 */
public interface ActionableElement {
    ActionResult getActionResult();
}
