package com.dratazo.sdk.core.ui.manager;

import app.animation.AnimationController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The script's animateAll on the main thread. Each entry of animations maps unit ids to their
 * [{property, value}] lists; all of them run under one controller whose 'animate' event carries
 * the animation id.
 */
public final class AnimateAllRunnable implements Runnable {
    public final UnitManager manager;
    public final List<Map<String, Object>> animations;
    public final Number duration;
    public final Map options;
    public final String animationId;

    public AnimateAllRunnable(UnitManager manager, List<Map<String, Object>> animations, Number duration, Map options, String animationId) {
        this.manager = manager;
        this.animations = animations;
        this.duration = duration;
        this.options = options;
        this.animationId = animationId;
    }

    @Override
    public void run() {
        HashMap<String, ArrayList<Map>> byUnit = new HashMap<>();
        for (Map<String, Object> entry : animations) {
            for (Map.Entry<String, Object> unit : entry.entrySet()) {
                byUnit.put(unit.getKey(), (ArrayList<Map>) unit.getValue());
            }
        }
        AnimationController controller = manager.runAnimation(animationId, animationId, byUnit, duration, options);
        if (controller != null) {
            controller.end();
            controller.start();
        }
    }
}
