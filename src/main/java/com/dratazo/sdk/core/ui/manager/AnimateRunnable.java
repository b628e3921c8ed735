package com.dratazo.sdk.core.ui.manager;

import app.animation.AnimationController;

/**
 * End of an animation: drops it from the running ones, runs its end actions and sends the
 * 'animate' event.
 */
public final class AnimateRunnable implements Runnable {
    public final UnitManager manager;
    public final String animationId;
    public final AnimationController controller;
    public final String eventId;

    public AnimateRunnable(UnitManager manager, String animationId, AnimationController controller, String eventId) {
        this.manager = manager;
        this.animationId = animationId;
        this.controller = controller;
        this.eventId = eventId;
    }

    @Override
    public void run() {
        manager.runningAnimations.remove(animationId);
        controller.cancel();
        manager.evaluateScript("window.core.triggerEvent('" + eventId + "', 'animate')", null);
    }
}
