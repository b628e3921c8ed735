/*
 * Once the drop animation ends, cancels its controller and resets the owner's stored transform to
 * the state captured before the animation. After that it runs the optional end action, which is
 * skipped when null.
 */
package app.crop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import app.animation.AnimationController;

import java.util.Map;

public final class DropAnimationListener extends AnimatorListenerAdapter {

	public final DraggableView owner;
	public final AnimationController animation;
	public final Map targetState;
	public final Runnable endAction;

	@Override
	public final void onAnimationEnd(Animator animator) {
		this.animation.cancel();
		this.owner.transform = this.targetState;
		Runnable endAction = this.endAction;
		if (endAction != null) {
			endAction.run();
		}

	}

	public DropAnimationListener(DraggableView owner, AnimationController animation, Map targetState, Runnable endAction) {
		this.owner = owner;
		this.animation = animation;
		this.targetState = targetState;
		this.endAction = endAction;
	}
}
