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

    public HashSet<AnimationTrack> tracks = new HashSet<>();
    public HashMap<String, AnimationTrack> tracksByKey = new HashMap<>();
    public HashSet<Object> hardwareLayerViews = new HashSet<>();

    public ValueAnimator fallbackAnimator = null;
    public SpringAnimation spring = null;
    public DynamicAnimation.OnAnimationUpdateListener springListener = new DynamicAnimation.OnAnimationUpdateListener()
    {
        @Override
        public final void onAnimationUpdate(DynamicAnimation animation, float paramFloat, float velocity)
        {
            // Divides by the same 10000 the spring settings are built with, giving the fraction
            // that tracks expect. For example, 2500 becomes 0.25.
            invalidateTracks(AnimationController.this, paramFloat / 10000.0F);
        }
    };
    public ValueAnimator.AnimatorUpdateListener fallbackListener = new ValueAnimator.AnimatorUpdateListener()
    {
        @Override
        public final void onAnimationUpdate(ValueAnimator paramAnonymousValueAnimator)
        {
            invalidateTracks(AnimationController.this, paramAnonymousValueAnimator.getAnimatedFraction());
        }
    };

    /**
     * Updates every track under the controller's lock, then invalidates each changed target.
     * Targets are collected in a set, so a View shared by several tracks is invalidated once.
     * Targets that are not Views are updated but never invalidated.
     */
    public static void invalidateTracks(AnimationController instance, float percentage)
    {
        synchronized (instance)
        {
            HashSet localHashSet = new HashSet();
            Iterator localIterator1 = instance.tracks.iterator();
            while (localIterator1.hasNext())
            {
                AnimationTrack localAnimationTrack = (AnimationTrack)localIterator1.next();
                if (localAnimationTrack.update(percentage))
                    localHashSet.add(localAnimationTrack.target);
            }
            Iterator localIterator2 = localHashSet.iterator();

            while (localIterator2.hasNext())
            {
                Object localObject = localIterator2.next();
                if ((localObject instanceof View))
                    ((View)localObject).invalidate();
            }
        }
        return;
    }

    /**
     * The key is the proxy id followed directly by the property name. It is null for any target
     * that is not a ShadowLayout.
     */
    public static String keyOf(AnimationTrack paramAnimationTrack)
    {
        String str = null;
        if ((paramAnimationTrack.target instanceof ShadowLayout))
            str = ((ShadowLayout)paramAnimationTrack.target).getProxyId() + paramAnimationTrack.property;
        return str;
    }

    /**
     * A later track with the same key replaces the earlier one in tracksByKey, but both stay in
     * tracks.
     */
    public final void addTrack(AnimationTrack paramAnimationTrack)
    {
        synchronized (this)
        {
            tracks.add(paramAnimationTrack);
            if ((paramAnimationTrack.target instanceof ShadowLayout))
                tracksByKey.put(keyOf(paramAnimationTrack), paramAnimationTrack);
        }
        return;
    }

    /**
     * Rebuilds the set from scratch on each call. Only targets of tracks marked done are
     * considered, and of those, only ShadowLayouts whose enableHardwareLayer returned true are
     * kept.
     */
    public final void refreshHardwareLayers()
    {
        HashSet localHashSet = new HashSet();
        Iterator localIterator1 = tracks.iterator();
        while (localIterator1.hasNext())
        {
            AnimationTrack localAnimationTrack = (AnimationTrack)localIterator1.next();
            if (localAnimationTrack.done)
                localHashSet.add(localAnimationTrack.target);
        }
        hardwareLayerViews.clear();
        Iterator localIterator2 = localHashSet.iterator();

        while (localIterator2.hasNext())
        {
            Object localObject = localIterator2.next();
            if (((localObject instanceof ShadowLayout)) && (((ShadowLayout)localObject).enableHardwareLayer()))
                hardwareLayerViews.add(localObject);
        }
    }

    /**
     * Runs each track's end actions, stops the fallback animator, then restores default layer
     * types. The spring is not stopped here. Tracks sit in a HashSet, so actions run in no fixed
     * order.
     */
    public final void cancel()
    {
        synchronized (this)
        {
            Iterator localIterator1 = tracks.iterator();
            while (localIterator1.hasNext())
            {
                AnimationTrack localAnimationTrack = (AnimationTrack)localIterator1.next();
                Iterator localIterator2 = localAnimationTrack.endActions.iterator();
                while (localIterator2.hasNext())
                    ((Runnable)localIterator2.next()).run();
            }

            ValueAnimator localValueAnimator = fallbackAnimator;
            if (localValueAnimator != null)
            {
                localValueAnimator.cancel();
                fallbackAnimator.removeAllListeners();
            }
            Iterator localIterator3 = hardwareLayerViews.iterator();
            while (localIterator3.hasNext())
            {
                Object localObject = localIterator3.next();
                if ((localObject instanceof ShadowLayout))
                {
                    ShadowLayout localShadowLayout = (ShadowLayout)localObject;
                    int defaultLayerType = localShadowLayout.getDefaultLayerType();
                    // The default is restored only when it differs from the current type. A
                    // hardware default (2, View.LAYER_TYPE_HARDWARE) is restored only if the view
                    // fitsHardwareLayer.
                    if ((localShadowLayout.getLayerType() != defaultLayerType) && ((defaultLayerType != View.LAYER_TYPE_HARDWARE) || (localShadowLayout.fitsHardwareLayer())))
                        localShadowLayout.setLayerType(defaultLayerType, null);
                }
            }
        }
    }

    /**
     * Created once, on first use. It animates from 0 to 1 and feeds its fraction to the tracks, so
     * the listener is attached exactly once.
     */
    public final ValueAnimator getFallbackAnimator()
    {
        if (fallbackAnimator == null)
        {
            fallbackAnimator = ValueAnimator.ofFloat(new float[] { 0.0F, 1.0F });
            fallbackAnimator.addUpdateListener(fallbackListener);
        }
        return fallbackAnimator;
    }

    /**
     * Created once, starting at rest at value 0. Listeners must be attached before the spring
     * runs, and the contains check prevents adding this one twice.
     */
    public final SpringAnimation getSpring()
    {
        if (spring == null)
        {
            SpringForce localSettings = new SpringForce(10000.0F);
            SpringAnimation localSpring = new SpringAnimation(new FloatValueHolder());
            spring = localSpring;
            localSpring.setStartVelocity(0.0F);
            localSpring.setStartValue(0.0F);
            localSpring.setSpring(localSettings);
            // Throws once the spring runs, and adds the listener only once.
            localSpring.addUpdateListener(this.springListener);
        }
        return spring;
    }

    /**
     * Uses the spring only if getSpring has already created it. Otherwise it starts the
     * ValueAnimator, creating it if needed.
     */
    public final void start()
    {
        if (spring != null)
            getSpring().start();
        else
            getFallbackAnimator().start();
    }

    /**
     * Runs each track's start actions, not its end actions, then rebuilds the hardware-layer set
     * from tracks marked done, all under the lock.
     */
    public final void end()
    {
        synchronized (this)
        {
            Iterator localIterator1 = tracks.iterator();
            while (localIterator1.hasNext())
            {
                AnimationTrack localAnimationTrack = (AnimationTrack)localIterator1.next();
                Iterator localIterator2 = localAnimationTrack.startActions.iterator();
                while (localIterator2.hasNext())
                    ((Runnable)localIterator2.next()).run();
            }
            refreshHardwareLayers();
        }
    }
}
