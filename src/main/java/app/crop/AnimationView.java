/*
 * Plays a vector animation loaded from the file path found in the unit's bind data, and links it
 * to the script and to frame sync. bind records the path and the playback options, and onShow
 * builds the animation view once and starts loading the file. A listener on each animation update
 * copies the frame into currentFrame and pushes it as a percentage through the
 * PropertySynchronizer. repeatCount and remainingLoops together track how many loops a play still
 * has, and trigger reports each state change back to the script.
 */
package app.crop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Looper;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.dratazo.sdk.core.ui.manager.RenderManager;
import com.dratazo.sdk.core.ui.manager.UnitManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import action.ActionResult;
import app.device.AssetFiles;
import app.properties.PropertySynchronizer;
import app.sync.Syncable;

/**
 * The "bodymovin" unit: a vector animation (a Lottie JSON file from the unit's resource) played
 * frame by frame; the script drives it through sendEvent (play, pause, stop, seek, speed) and its
 * frame is synced as a percentage.
 */
public final class AnimationView extends ShadowLayout implements Syncable {
    /**
     * Created on the first onShow that has a source path and null until then, so every control
     * method checks it first.
     */
    public LottieAnimationView compositionView = null;
    public String sourcePath = null;
    public Map options = new HashMap();
    /**
     * Frame total of the loaded composition; while it is 0 or less, play does nothing, sync sends
     * nothing and the load callback reports the unit as unsupported.
     */
    public int frameCount = 0;
    public int currentFrame = 0;
    public float speed = 1.0f;
    /**
     * -1 plays forever; any other value is the loop count handed to the animation view, and
     * remainingLoops counts down what is left of it.
     */
    public int repeatCount = 0;
    public long remainingLoops = 0;
    public PropertySynchronizer syncable = null;

    public AnimationView(Context context) {
        super(context);
    }

    @Override
    public final ActionResult bind(RenderManager manager, String id, Map data) {
        // The path comes from resourceData.urls.data, mapped to its cached local file; sourcePath
        // keeps its old value when urls is missing, and becomes null when urls has no data key.
        Object resourceData = data == null ? null : data.get("resourceData");
        if (resourceData instanceof Map && ((Map) resourceData).get("urls") instanceof Map) {
            String url = (String) ((Map) ((Map) resourceData).get("urls")).get("data");
            sourcePath = url == null ? null : AssetFiles.getCachedPath(url);
        }
        Map properties = data == null ? null : (Map) data.get("properties");
        // Values that are not numbers, such as the string "2", fall back to the defaults; autoPlay
        // is on only for a real Boolean true.
        options.put("speed", number(properties, "speed", 1));
        options.put("loop", number(properties, "loop", 0));
        options.put("autoPlay", properties != null && Boolean.TRUE.equals(properties.get("autoPlay")));
        return super.bind(manager, id, data);
    }

    private static Number number(Map map, String key, Number fallback) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Number ? (Number) value : fallback;
    }

    @Override
    public final void onShow() {
        super.onShow();
        if (compositionView == null && sourcePath != null) {
            compositionView = new LottieAnimationView(getContext());
            // Each animation step copies the view's frame into currentFrame and propagates it, so
            // sync follows playback while it runs.
            compositionView.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The field is public and can be set to null after this listener is attached;
                    // updates are skipped then.
                    if (compositionView == null) return;
                    currentFrame = compositionView.getFrame();
                    sendSynchronizationStatus(false, false);
                }
            });
            compositionView.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationRepeat(Animator animation) {
                    // Counts down the loops left, never below zero, so a play that is paused and
                    // resumed keeps only what remains.
                    if (remainingLoops > 0) remainingLoops--;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Refills the loops so the next play starts with the full count.
                    remainingLoops = repeatCount;
                    trigger("OBJECT_END");
                }
            });
            addView(compositionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            try {
                // The stream is opened before loading starts, so a missing file ends here with
                // OBJECT_UNSUPPORTED and no load.
                LottieCompositionFactory.fromJsonInputStream(new FileInputStream(new File(sourcePath)), sourcePath)
                        .addListener(new CompositionLoadListener(this, options, new AnimationLoader.AnimationLoadCallback(this)));
            } catch (FileNotFoundException e) {
                trigger("OBJECT_UNSUPPORTED");
            }
        }
    }

    @Override
    public final void unload() {
        super.unload();
        pause(Boolean.TRUE);
        // Pausing first also tells the script OBJECT_PAUSED when the animation was running; the
        // composition is then removed on the main thread.
        runOnMain(new CompositionRemover(this));
    }

    public final void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs at once; from any other thread it is posted to this
        // view's queue.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    public final void trigger(String event) {
        if (manager != null) {
            ((UnitManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', '" + event + "')", null);
        }
    }

    public final void play() {
        if (compositionView != null && frameCount > 0) {
            // Example: repeatCount 3, one repeat done, then a pause leaves remainingLoops at 2, so
            // resuming plays 2 more loops.
            compositionView.setRepeatCount(repeatCount == -1 ? LottieDrawable.INFINITE : (int) remainingLoops);
            // A frame strictly inside the composition resumes from there; frame 0 or the last
            // frame restarts from the beginning.
            if (compositionView.getFrame() > 0 && compositionView.getFrame() < frameCount) {
                compositionView.resumeAnimation();
            } else {
                compositionView.playAnimation();
            }
        }
        // Sent even when there was nothing to play.
        trigger("OBJECT_PLAYED");
    }

    public final void pause(Boolean internal) {
        if (compositionView != null && compositionView.isAnimating()) {
            compositionView.pauseAnimation();
            // The script hears of the pause only when internal is true.
            if (internal) trigger("OBJECT_PAUSED");
        }
    }

    /** Back to the first frame with all its loops. */
    public final void stop(Boolean internal) {
        if (compositionView != null) {
            compositionView.cancelAnimation();
            compositionView.setFrame(0);
        }
        currentFrame = 0;
        remainingLoops = repeatCount;
        if (internal) trigger("OBJECT_STOPED");
    }

    public final boolean getIsPlaying() {
        return compositionView != null && compositionView.isAnimating();
    }

    public final void setFrame(int frame) {
        // Clamped to 0..frameCount, e.g. 150 with 120 frames gives 120.
        currentFrame = Math.max(0, Math.min(frame, frameCount));
        if (compositionView != null) compositionView.setFrame(currentFrame);
    }

    public final void setSpeed(float speed) {
        this.speed = speed;
        if (compositionView != null) compositionView.setSpeed(speed);
    }

    public final void setRepeatCount(int count) {
        repeatCount = count;
        remainingLoops = count;
    }

    @Override
    public final PropertySynchronizer getSyncable() {
        if (syncable == null) syncable = new PropertySynchronizer(this);
        return syncable;
    }

    @Override
    public final void setPropertyValue(String property, float value, boolean animated) {
        // Marks the synchronizer busy before any value is applied, for every property and not only
        // frame.
        getSyncable().busy = true;
        // value is a percentage: 50 with 120 frames gives round(60.0) = 60.
        if (property.equals("frame")) setFrame(Math.round(value * frameCount / 100));
    }

    @Override
    public final boolean sendSynchronizationStatus(boolean internal, boolean force) {
        // Without frames there is no percentage to send, and this also avoids dividing by zero;
        // e.g. frame 30 of 120 sends 25.
        if (frameCount <= 0) return false;
        return getSyncable().propagateValue("frame", currentFrame * 100f / frameCount, internal, force);
    }

    /** Loading of the composition file. */
    public static final class AnimationLoader {
        /** Runs once the composition is applied, or not: a composition without frames is unsupported. */
        public static final class AnimationLoadCallback implements Runnable {
            public final AnimationView view;

            public AnimationLoadCallback(AnimationView view) {
                this.view = view;
            }

            @Override
            public void run() {
                // frameCount is still 0 or less after loading has run, so the composition had no
                // frames.
                if (view.frameCount <= 0) view.trigger("OBJECT_UNSUPPORTED");
            }
        }
    }
}
