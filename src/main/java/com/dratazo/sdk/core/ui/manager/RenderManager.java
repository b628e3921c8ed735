package com.dratazo.sdk.core.ui.manager;

/**
 * The side that binds and drives units. UnitManager implements it; units keep it as their manager.
 */
public interface RenderManager {
}
