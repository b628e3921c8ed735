/*
 * Wraps an AnimationController so a posted task can call end, start and cancel on it, in that
 * order.
 */
package com.dratazo.sdk.core.ui.manager;

import app.animation.AnimationController;

public final class RenderCompletionRunnable implements Runnable {

	public final AnimationController controller;

	@Override
	public final void run() {
		this.controller.end();
		this.controller.start();
		this.controller.cancel();
	}

	public RenderCompletionRunnable(
			AnimationController controller) {
		this.controller = controller;
	}
}
