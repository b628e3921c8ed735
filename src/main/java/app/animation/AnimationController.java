/*
 * Runs a group of animation tracks from one shared progress value. Callers register tracks with
 * addTrack, then start drives either the spring (when getSpring has already created it) or the
 * lazily built fallback ValueAnimator. On each frame both routes reach invalidateTracks, which
 * updates every track and redraws the View targets that changed. end runs each track's start
 * actions and rebuilds hardwareLayerViews; cancel runs the end actions, stops the fallback
 * animator and returns those views to their default layer type. Track changes and these passes
 * synchronize on the controller.
 */
package app.animation;

import android.animation.ValueAnimator;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.crop.ShadowLayout;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

public final class AnimationController
{
    public Boolean enabled = false;

    /**
     * Every registered track, updated on each frame; it is a HashSet, so adding the same track
     * object twice keeps one entry.
     */
    public HashSet<AnimationTrack> tracks = new HashSet<>();
    /**
     * Maps each keyOf key (proxy id plus property) to the last ShadowLayout track added under that
     * key.
     */
    public HashMap<String, AnimationTrack> tracksByKey = new HashMap<>();
    /**
     * ShadowLayout targets whose hardware layer was enabled by refreshHardwareLayers; cancel
     * resets their layer type.
     */
    public HashSet<Object> hardwareLayerViews = new HashSet<>();

    public ValueAnimator fallbackAnimator = null;
    public SpringAnimation spring = null;
    public DynamicAnimation.OnAnimationUpdateListener springListener = new DynamicAnimation.OnAnimationUpdateListener()
    {
        @Override
        public final void onAnimationUpdate(DynamicAnimation animation, float value, float velocity)
        {
            // The spring runs from 0 toward 10000, so dividing maps it to a fraction: a value of
            // 2500 becomes 0.25, and an overshoot past 10000 gives a fraction above 1.
            invalidateTracks(AnimationController.this, value / 10000.0F);
        }
    };
    public ValueAnimator.AnimatorUpdateListener fallbackListener = new ValueAnimator.AnimatorUpdateListener()
    {
        @Override
        public final void onAnimationUpdate(ValueAnimator animator)
        {
            // The fallback animator already animates from 0 to 1, so its animated fraction is
            // passed through unchanged.
            invalidateTracks(AnimationController.this, animator.getAnimatedFraction());
        }
    };

    /**
     * Targets are collected in a set first, so a View is invalidated once per frame even when
     * several of its tracks changed. For example, alpha and scale tracks on one view that both
     * report a change give a single invalidate. Non-View targets are updated but never
     * invalidated.
     */
    public static void invalidateTracks(AnimationController instance, float percentage)
    {
        synchronized (instance)
        {
            HashSet changedTargets = new HashSet();
            Iterator trackIterator = instance.tracks.iterator();
            while (trackIterator.hasNext())
            {
                AnimationTrack track = (AnimationTrack)trackIterator.next();
                if (track.update(percentage))
                    changedTargets.add(track.target);
            }
            Iterator targetIterator = changedTargets.iterator();

            while (targetIterator.hasNext())
            {
                Object target = targetIterator.next();
                if ((target instanceof View))
                    ((View)target).invalidate();
            }
        }
        return;
    }

    /**
     * Returns null for any target that is not a ShadowLayout; otherwise it returns the proxy id
     * followed directly by the property name, with no separator.
     */
    public static String keyOf(AnimationTrack track)
    {
        String key = null;
        if ((track.target instanceof ShadowLayout))
            key = ((ShadowLayout)track.target).getProxyId() + track.property;
        return key;
    }

    /**
     * A later track with the same key replaces the earlier one in tracksByKey, but both stay in
     * tracks.
     */
    public final void addTrack(AnimationTrack track)
    {
        synchronized (this)
        {
            tracks.add(track);
            // The instanceof check matches the one in keyOf, so only non-null keys reach the map.
            if ((track.target instanceof ShadowLayout))
                tracksByKey.put(keyOf(track), track);
        }
        return;
    }

    /**
     * The method is not synchronized itself; end calls it while holding the controller's lock. The
     * set is cleared and refilled on each call, so only targets that have at least one done track
     * and whose enableHardwareLayer call returned true remain.
     */
    public final void refreshHardwareLayers()
    {
        HashSet doneTargets = new HashSet();
        Iterator trackIterator = tracks.iterator();
        while (trackIterator.hasNext())
        {
            AnimationTrack track = (AnimationTrack)trackIterator.next();
            if (track.done)
                doneTargets.add(track.target);
        }
        hardwareLayerViews.clear();
        Iterator targetIterator = doneTargets.iterator();

        while (targetIterator.hasNext())
        {
            Object target = targetIterator.next();
            if (((target instanceof ShadowLayout)) && (((ShadowLayout)target).enableHardwareLayer()))
                hardwareLayerViews.add(target);
        }
    }

    public final void cancel()
    {
        synchronized (this)
        {
            // End actions run for every track, done or not, before the fallback animator is
            // cancelled.
            Iterator trackIterator = tracks.iterator();
            while (trackIterator.hasNext())
            {
                AnimationTrack track = (AnimationTrack)trackIterator.next();
                Iterator actionIterator = track.endActions.iterator();
                while (actionIterator.hasNext())
                    ((Runnable)actionIterator.next()).run();
            }

            ValueAnimator animator = fallbackAnimator;
            if (animator != null)
            {
                animator.cancel();
                fallbackAnimator.removeAllListeners();
            }
            Iterator viewIterator = hardwareLayerViews.iterator();
            while (viewIterator.hasNext())
            {
                Object view = viewIterator.next();
                if ((view instanceof ShadowLayout))
                {
                    ShadowLayout layout = (ShadowLayout)view;
                    int defaultLayerType = layout.getDefaultLayerType();
                    // A view is reset only when its current layer type differs from its default,
                    // and a hardware default is restored only when fitsHardwareLayer reports that
                    // the view fits one.
                    if ((layout.getLayerType() != defaultLayerType) && ((defaultLayerType != View.LAYER_TYPE_HARDWARE) || (layout.fitsHardwareLayer())))
                        layout.setLayerType(defaultLayerType, null);
                }
            }
        }
    }

    public final ValueAnimator getFallbackAnimator()
    {
        if (fallbackAnimator == null)
        {
            // The animator is created once and reused. The update listener is attached only at
            // creation, so later calls return the same animator without adding more listeners.
            fallbackAnimator = ValueAnimator.ofFloat(new float[] { 0.0F, 1.0F });
            fallbackAnimator.addUpdateListener(fallbackListener);
        }
        return fallbackAnimator;
    }

    public final SpringAnimation getSpring()
    {
        if (spring == null)
        {
            // A final position of 10000 combined with the divide in springListener gives the 0 to
            // 1 progress; starting at value 0 with velocity 0 puts each run at progress 0.
            SpringForce settings = new SpringForce(10000.0F);
            SpringAnimation newSpring = new SpringAnimation(new FloatValueHolder());
            spring = newSpring;
            newSpring.setStartVelocity(0.0F);
            newSpring.setStartValue(0.0F);
            newSpring.setSpring(settings);
            // Throws once the spring runs, and adds the listener only once.
            newSpring.addUpdateListener(this.springListener);
        }
        return spring;
    }

    /**
     * The spring is used only when getSpring has already been called; otherwise the fallback
     * animator is created or reused.
     */
    public final void start()
    {
        if (spring != null)
            getSpring().start();
        else
            getFallbackAnimator().start();
    }

    /**
     * Runs every track's startActions and then refreshes hardware layers under the same lock, so
     * the layer set reflects the tracks marked done.
     */
    public final void end()
    {
        synchronized (this)
        {
            Iterator trackIterator = tracks.iterator();
            while (trackIterator.hasNext())
            {
                AnimationTrack track = (AnimationTrack)trackIterator.next();
                Iterator actionIterator = track.startActions.iterator();
                while (actionIterator.hasNext())
                    ((Runnable)actionIterator.next()).run();
            }
            refreshHardwareLayers();
        }
    }
}
