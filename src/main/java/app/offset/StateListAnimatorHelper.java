/*
 * Builds and attaches a StateListAnimator that drives a view's elevation property from its
 * drawable state, all with the duration read from app_bar_elevation_anim_duration. The view sits
 * at 0 while enabled, liftable and not lifted, at the given elevation while enabled otherwise, and
 * at 0 in every other state.
 */
package app.offset;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.view.View;

import androidx.annotation.NonNull;

import com.appsflyer.R;

public final class StateListAnimatorHelper {
    public static final int[] STATE_LIST_ANIMATOR_ATTR = new int[] {
            android.R.attr.stateListAnimator
    };

    public static void applyElevationAnimator(@NonNull final View v, float elevation) {
        int duration = v.getResources().getInteger(R.integer.app_bar_elevation_anim_duration);

        StateListAnimator stateListAnimator = new StateListAnimator();

        // Enabled, liftable but not lifted state animator
        int[] STATE_LIFTED_ATTR = new int[] {
                android.R.attr.state_enabled,
                R.attr.state_liftable,
                -R.attr.state_lifted
        };
        // The minus sign on state_lifted means the state must be absent; this set has to come
        // before the plain enabled set, since the first matching entry wins.
        stateListAnimator.addState(
                STATE_LIFTED_ATTR,
                ObjectAnimator.ofFloat(v,
                                         "elevation",
                                         0f)
                                 .setDuration(duration));
        // Enabled state animator
        int[] STATE_LIFTED_OR_ENABLED_ATTRS = new int[] {
                android.R.attr.state_enabled
        };
        stateListAnimator.addState(
                STATE_LIFTED_OR_ENABLED_ATTRS,
                ObjectAnimator.ofFloat(v,
                                         "elevation",
                                         elevation).setDuration(duration)
        );
        // Default state animator
        int[] DEFAULT_ATTR = new int[] {};
        // The empty set matches every state, so it must be added last; duration 0 drops elevation
        // at once, for example when disabled.
        stateListAnimator.addState(
                DEFAULT_ATTR,
                ObjectAnimator.ofFloat(v,
                                         "elevation",
                                         0f).setDuration(0)
        );

        // Replaces any state list animator the view already had.
        v.setStateListAnimator(stateListAnimator);
    }
}
